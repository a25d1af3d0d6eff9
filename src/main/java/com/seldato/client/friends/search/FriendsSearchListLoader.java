package com.seldato.client.friends.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.services.FriendsService;
import com.seldato.tools.LogUplay;
import com.seldato.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsSearchListLoader extends AsyncTaskLoader<List<HashMap<String, Object>>> {

    private String mInputValue;
    Context mContext;
    List<HashMap<String, Object>> mFriendsDataList;

    /**
     * @param context
     * @param inputValue
     */
    public FriendsSearchListLoader(Context context, String inputValue) {
        super(context);
        mContext = context;
        mInputValue = inputValue;
    }

    /**
     * Returns a result list with a single empty-result marker.
     */
    public List<HashMap<String, Object>> addEmptyFriendData() {
        // The single entry has key "Empty" and a null value. The adapter shows it as a disabled
        // "no results" row.
        List<HashMap<String, Object>> friendsDataList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> emptyData = new HashMap<String, Object>();
        emptyData.put("Empty", null);
        friendsDataList.add(emptyData);
        return friendsDataList;
    }

    @Override
    public void deliverResult(List<HashMap<String, Object>> friendsData) {
        // A query has been executed, but we've previously stopped the
        // loader. Likely the resources associated with the previous
        // result are no longer needed. Close them.
        if (this.isReset()) {
            if (friendsData != null) {
                this.onReleaseResources(friendsData);
            }
        }

        List<HashMap<String, Object>> oldData = friendsData;
        // Caches the result so onStartLoading can redeliver it without querying again.
        mFriendsDataList = friendsData;

        if (this.isStarted()) {
            super.deliverResult(friendsData);
        }

        // Release any resources associated with the delivered data
        if (oldData != null) {
            this.onReleaseResources(oldData);
        }
    }

    @Override
    public List<HashMap<String, Object>> loadInBackground() {
        // Never returns null. When offline, with empty input, or when the service returns null,
        // the result is the placeholder list. A non-null empty list from the service is returned
        // as is, with no placeholder.
        SharedPreferences myPrefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        // The cache field is left to the UI thread: deliverResult sets it, a reset clears it.
        List<HashMap<String, Object>> friendsDataList;

        if (SharedMethods.isReachable(mContext)) {
            FriendsService service = new FriendsService();
            ArrayList<HashMap<String, Object>> uplayUsers = null;
            // Missing session values default to "" and are passed to the service as they are.
            String sessionId = myPrefs.getString("SessionId", "");
            String ticket = myPrefs.getString("Ticket", "");

            if (!Utils.isStrEmpty(mInputValue)) {
                uplayUsers = service.searchNameOnPlatform(mInputValue, sessionId, ticket, null, null, null);
            }

            if (uplayUsers == null) {
                friendsDataList = addEmptyFriendData();
            } else {
                friendsDataList = uplayUsers;
            }

        } else {
            friendsDataList = addEmptyFriendData();
        }

        return friendsDataList;
    }

    /* (non-Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#onCanceled(java.lang.Object)
     */
    @Override
    public void onCanceled(List<HashMap<String, Object>> friendsData) {
        super.onCanceled(friendsData);
        // onReleaseResources does nothing, so this only completes the cancel.
        this.onReleaseResources(friendsData);
    }

    /**
     * @param arrayData
     */
    protected void onReleaseResources(List<HashMap<String, Object>> arrayData) {

    }

    /* (non-Javadoc)
     * @see android.support.v4.content.Loader#onReset()
     */
    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        this.onStopLoading();

        if (mFriendsDataList != null) {
            // Dropping the cache makes the next start run a new query.
            mFriendsDataList = null;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.content.Loader#onStartLoading()
     */
    @Override
    protected void onStartLoading() {
        LogUplay.w("Search Friends : Loading", "here");

        // Delivers a cached result at once. Otherwise a background load is started.
        if (this.mFriendsDataList != null) {
            // If we currently have a result available, deliver it
            // immediately.
            LogUplay.w("Search completed Deliver results", "Started");
            this.deliverResult(mFriendsDataList);
        } else {
            this.forceLoad();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.content.Loader#onStopLoading()
     */
    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }

    /**
     * @param inputValue
     */
    public void setInputValue(String inputValue) {
        // Only affects the next load, not one already running.
        mInputValue = inputValue;
    }
}
