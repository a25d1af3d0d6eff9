package com.seldato.client.win;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;
import com.seldato.tools.LogUplay;

import java.util.HashMap;
import java.util.List;

/**
 * This loads the win list for one mode and refreshes the shared account balance on a background
 * thread.
 */
public class WinListLoader extends AsyncTaskLoader<List<HashMap<String, Object>>> {
    List<HashMap<String, Object>> mWinDataList;
    Context mContext;
    private String winMode;
    private String pCode;
	private String gCode;

    public WinListLoader(Context context, String winMode, String pCode, String gCode) {
        super(context);
        mContext = context;
        this.winMode = winMode;
        this.pCode = pCode;
        this.gCode = gCode;

    }

    /**
     * Stores the loaded data and delivers it to the client if the loader is started.
     *
     * @param data
     */
    @Override
    public void deliverResult(List<HashMap<String, Object>> data) {
        // onReleaseResources is empty, so these release calls have no effect.
        if (isReset()) {
            /*
             * The Loader has been reset; discard any resources associated
             * with the new data.
             */
            if (data != null) {
                onReleaseResources(data);
            }
        }

        // The cached list is delivered again by onStartLoading instead of loading anew.
        this.mWinDataList = data;

        //now deliver the result
        if(isStarted()) {
            // Results arrive only while the loader is started; otherwise they stay cached.
            super.deliverResult(data);
        }

        if (data != null) {
            onReleaseResources(data);
        }
    }

    @Override
    public List<HashMap<String, Object>> loadInBackground() {
	   	SharedPreferences preferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String userId = preferences.getString("userGUID", "");
		String token = preferences.getString("userToken", "");

        // only load when the network is reachable
        if (SharedMethods.isReachable(mContext)) {
        	WinService winService = new WinService(pCode, gCode);
            // The previous list is replaced even when the service returns null.
            mWinDataList = winService.getWinData(winMode, userId, token, true, false);

            Thread.yield();
            
            // Reachability is checked again before the balance request, since the first call may
            // have taken a while.
            if (SharedMethods.isReachable(mContext)) {
                ProfileService profileService  = new ProfileService();
                UplayData data = UplayData.INSTANCE;
		        // The balance is written into the shared UplayData from the background thread.
		        data.accountBalance = profileService.getAccountBalance(userId, token);
            }
        }
        // When the network is unreachable, any list cached from an earlier load is returned
        // unchanged, which may be null.
        return mWinDataList;
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<HashMap<String, Object>> data) {
        super.onCanceled(data);

        //At this point we can release the resources associated with the data if needed.
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        //ensure the loader is stopped
        onStopLoading();

        LogUplay.w("Reset here", "reset");

        if (mWinDataList != null) {
            LogUplay.w("Reset here", "kill old");
            // The cache is cleared so the next start fetches again instead of delivering old data.
            mWinDataList = null;
        }

    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        LogUplay.w("win list start loading", "here");
        // A cached list is delivered immediately without touching the network.
        if(mWinDataList != null) {
            //if for some reason we already have data. Deliver.
            deliverResult(mWinDataList);
        }
        else {
        	forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        //Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    
    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<HashMap<String, Object>> data) {
    }
}
