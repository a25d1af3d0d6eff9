/*
 * Displays people-search results as list rows and sends friend requests from them. getView
 * inflates either a "no results" row, for an entry holding the "Empty" key, or a friend row that
 * getFriendCellView fills in. To pick a row's controls, getRelationType looks up the row's profile
 * id in the list given to setCurrentFriends and maps its state text to a MODE constant. The Add
 * button puts the row's id back into the shared mFriendId and calls addFriend. addFriend requests
 * the friendship and, once the service calls back, broadcasts "UplayFriendRequestSent", sets
 * result 222 on the hosting activity and finishes it.
 */
package com.seldato.client.friends.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.ImageLoader;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter to manage Friends Search.
 *
 */
public class FriendsSearchAdapter extends ArrayAdapter<HashMap<String, Object>> {

    private final LayoutInflater mInflater;
    /**
     * Entries are matched by their "pid" value and read for "state"; while this is null every row
     * counts as having no relation (0).
     */
    ArrayList<HashMap<String, Object>> mCurrentFriends;

    private Context mContext;

    String mUserEmail;
    String mUserId;
    /**
     * Shared by all rows: each getFriendCellView call overwrites it, and addFriend reads it, so it
     * must hold the clicked row's id when addFriend runs.
     */
    String mFriendId;

    /**
     * getRelationType returns 0 rather than one of these when no match or no known state is found.
     */
    public static final int MODE_SEND = 1;
    public static final int MODE_REQUEST = 2;
    public static final int MODE_FRIEND = 3;

    /**
     * Constructor
     *
     * @param context
     */
    public FriendsSearchAdapter(Context context) {
        super(context, R.layout.list_item);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The user id and email are read once here; changes made to these preferences afterwards
        // are not seen by this adapter.
        SharedPreferences myPrefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        mUserId = myPrefs.getString("userID", "");
        mUserEmail = myPrefs.getString("userEmail", "");
    }

    /**
     * With the network reachable and mFriendId null, nothing happens and no message is shown; when
     * unreachable, an error alert is shown instead.
     */
    public void addFriend() {
        if (SharedMethods.isReachable(mContext)) {
            SharedPreferences myPrefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
            final String token = myPrefs.getString("userTokenByte", "");

            if (mFriendId != null) {
                // Copied so the callback reports the id that was requested, even if rows rebind
                // mFriendId before the response arrives.
                final String friendId = mFriendId;
                FriendsService service = new FriendsService();

                service.setCallback(new ServiceResponse() {

                    @Override
                    public void onTaskComplete(String tag, Object response) {
                        // mContext must be a UplayGeneralActivity or this cast throws; tag and
                        // response are not examined, so every completion runs the same steps.
                        UplayGeneralActivity activity = (UplayGeneralActivity) mContext;
                        uplayFriendRequestSent();

                        Intent data = new Intent(mContext, UplayClientActivity.class);
                        data.putExtra("friendAdded", friendId);
                        // The caller gets result code 222 with the profile id under "friendAdded".
                        activity.setResult(222, data);
                        activity.finish();
                    }
                });
                service.requestFriendship(token, mFriendId);
            }
        } else {
            SharedMethods.showAlertError(mContext, mContext.getString(R.string.Title_Error),
                    mContext.getString(R.string.ip_NetworkErrorMessage), false);
        }
    }

    /**
     * @param cellView
     * @return
     */
    public View getEmptyResultCellView(View cellView) {

        // Returns the given view unchanged.
        return cellView;
    }

    /**
     * Get Friends View.
     *
     * @param cellView
     * @param result
     * @param position
     * @return
     */
    public View getFriendCellView(View cellView, HashMap<String, Object> result, int position) {
        TextView title = null;
        ImageView iconView = null;
        String friendName = null;
        Button cancelFriendButton = null;
        Button addFriendButton = null;
        int relationShipType = 0;
        UplayData uplayData = UplayData.INSTANCE;

        // Both "nameOnPlatform" and "profileId" must be present, because toString is called on
        // their values.
        friendName = result.get("nameOnPlatform").toString();

        mFriendId = result.get("profileId").toString();

        // With a null view nothing is bound and null is returned; getView always passes a freshly
        // inflated view.
        if (cellView != null) {
            title = (TextView) cellView.findViewById(R.id.friend_item_title);
            title.setText(friendName);
            LinearLayout requestSection = (LinearLayout) cellView.findViewById(R.id.request_section);
            addFriendButton = (Button) cellView.findViewById(R.id.acceptBtn);
            TextView statusText = (TextView) cellView.findViewById(R.id.friend_status);
            cancelFriendButton = (Button) cellView.findViewById(R.id.cancelBtn);
            cancelFriendButton.setVisibility(View.GONE);
            // Example: if the current friends hold {pid:"abc", state:"PendingSentInvite"} and this
            // row's profileId is "abc", this yields 1 (MODE_SEND), so the Add button is hidden and
            // "requests sent" is shown.
            relationShipType = getRelationType(mFriendId);
            if (relationShipType == MODE_FRIEND) {
                // If they are already a friend
                requestSection.setVisibility(View.GONE);
            } else if (relationShipType == MODE_SEND) {
                // If a request has been sent to them already
                requestSection.setVisibility(View.VISIBLE);
                addFriendButton.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ip_RequestsSent);
            } else if (relationShipType == MODE_REQUEST) {
                // If you already have a request from that user
                requestSection.setVisibility(View.VISIBLE);
                addFriendButton.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ip_RequestsReceived);
            } else {
                // User is not currently your friend
                requestSection.setVisibility(View.VISIBLE);
                addFriendButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
            }


            // Runs after the relation branch and overrides it: the Add button is hidden when the
            // display name is empty or equals the stored user id or email.
            if (friendName == null || friendName.length() <= 0 || friendName.equals(mUserId)
                    || friendName.equals(mUserEmail)) {
                addFriendButton.setVisibility(View.GONE);
            }

            addFriendButton.setText(R.string.ip_Add);
            // Remember which profile this row shows, since mFriendId is overwritten by every bound row
            final String friendId = mFriendId;
            addFriendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFriendId = friendId;
                    addFriend();
                }
            });

            iconView = (ImageView) cellView.findViewById(R.id.list_icon);

            ImageLoader imageLoader = new ImageLoader(mContext);
            int default_profile_icon = R.drawable.default_profile;

            //get user icon
            if (!mFriendId.equals("")) {
                // The avatar URL is built from the base URL, the device locale and the profile id;
                // the last argument is position + 8888, so row 2 passes 8890.
                imageLoader.DisplayImage(uplayData.avatarUrlString + "/" + uplayData.deviceLocale + "/avatar/public/" + mFriendId + "/default/146.png", default_profile_icon, iconView, position + 8888);
            } else {
                iconView.setImageResource(R.drawable.default_profile);
            }
        }

        return cellView;
    }

    /**
     * RelationState
     *
     * @param relationState
     * @return
     */
    int getRelationAsInt(Object relationState) {
        // A null or unrecognised state gives 0, which the row treats as "not your friend".
        int relationType = 0;

        if (relationState != null) {
            String state = relationState.toString();

            if (state.equals("PendingSentInvite")) {
                relationType = MODE_SEND;
            } else if (state.equals("PendingReceivedInvite")) {
                relationType = MODE_REQUEST;
            } else if (state.equals("Friends")) {
                relationType = MODE_FRIEND;
            }
        }

        return relationType;
    }

    /**
     * Get RelationState
     *
     * @param profileId
     * @return
     */
    public int getRelationType(String profileId) {
        // Linear scan; the first entry whose "pid" matches decides the result, and later
        // duplicates are ignored.
        int relationType = 0; // 1 means send friend request
        // 2 means receive friend request

        if (mCurrentFriends != null) {
            Iterator<HashMap<String, Object>> it = mCurrentFriends.iterator();

            while (it.hasNext()) {
                HashMap<String, Object> result = it.next();

                if (((String) result.get("pid")).equals(profileId)) {
                    relationType = getRelationAsInt(result.get("state"));
                    break;
                }
            }
        }

        return relationType;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        View newCellView = null;
        HashMap<String, Object> result = getItem(position);

        // The loader's empty-result list holds a single map containing only the "Empty" key. The
        // passed-in cellView is never reused; each call inflates a new view.
        if (result.containsKey("Empty")) {
            TextView emptyResult = null;

            newCellView = emptyResult = (TextView) mInflater.inflate(R.layout.friendlist_empty, parent, false);
            emptyResult.setText(R.string.ip_noResults);
        } else {
            newCellView = mInflater.inflate(R.layout.friendlist_item, parent, false);
            newCellView = getFriendCellView(newCellView, result, position);
        }

        return newCellView;
    }

    @Override
    public boolean isEnabled(int position) {
        HashMap<String, Object> result = getItem(position);
        // The "no results" row is disabled so it cannot be selected.
        boolean enabled = !result.containsKey("Empty");

        return enabled;
    }

    public void setCurrentFriends(ArrayList<HashMap<String, Object>> currentFriends) {
        // The list itself is kept and consulted on the next bind of each row.
        this.mCurrentFriends = currentFriends;
    }

    /**
     * Set search result data
     *
     * @param data
     */
    public void setData(List<HashMap<String, Object>> data) {
        // Replaces all rows; null data leaves the adapter empty.
        clear();

        if (data != null) {
            for (HashMap<String, Object> friendData : data) {
                add(friendData);
            }
        }
    }

    /**
     * Broadcast intent for friend request
     */
    public void uplayFriendRequestSent() {
        // A local broadcast with no extras, received only by receivers registered with
        // LocalBroadcastManager in this process.
        Intent newLocIntent = new Intent("UplayFriendRequestSent");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(newLocIntent);
    }
}
