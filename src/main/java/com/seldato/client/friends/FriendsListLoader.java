package com.seldato.client.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.seldato.SharedMethods;
import com.seldato.services.FriendsService;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the friends list with presence on a worker thread, keeps the last result for redelivery,
 * and broadcasts any non-empty result inside the app.
 */
public class FriendsListLoader extends AsyncTaskLoader<List<HashMap<String, Object>>> {

	List<HashMap<String, Object>> mFriendsDataList;
	Context mContext;

	public FriendsListLoader(Context context) {
		super(context);
		mContext = context;
	}

	/* Runs on the UI thread */
	@Override
	public void deliverResult(List<HashMap<String, Object>> data) {
		if (isReset()) {
			// An async query came in while the loader is stopped
			if (data != null) {
				onReleaseResources(data);
			}
		}
		// The previous list is kept until the new one has been handed out, and only then released.
		List<HashMap<String, Object>> oldFriendsDataList = mFriendsDataList;
		mFriendsDataList = data;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}

		// At this point we can release the resources associated with
		// the old list if needed; now that the new result is delivered we
		// know that it is no longer in use.
		if (oldFriendsDataList != null) {
			onReleaseResources(oldFriendsDataList);
		}
	}

	/* Runs on a worker thread */
	@Override
	public List<HashMap<String, Object>> loadInBackground() {
		// When offline, no request is made and nothing is broadcast; whatever list is already
		// cached, or null, is returned.
		if (SharedMethods.isReachable(mContext)) {
			FriendsService service = new FriendsService();
			SharedPreferences prefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			// An absent token is read as an empty string and still passed to the service.
			String userToken = prefs.getString("userTokenByte", "");
			// The field is left to the UI thread: deliverResult sets it, a reset clears it.
			List<HashMap<String, Object>> friendsDataList = service.getRelationshipsWithPresenceByToken(userToken);	
			// Sending data
			uplayGetFriendsAvailable(friendsDataList);
			return friendsDataList;
		}
		return mFriendsDataList;
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<HashMap<String, Object>> data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with the list
		// if needed.
		onReleaseResources(data);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		LogUplay.w("Friend Reset here", "reset");
		if (mFriendsDataList != null) {
			LogUplay.w("Reset here", "kill old");
			// Clearing the cache makes the next onStartLoading force a fresh load instead of
			// redelivering.
			mFriendsDataList = null;
		}


	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		LogUplay.w("Friends : Loading", "here");
		if (mFriendsDataList != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mFriendsDataList);
		}
		
		// A load is forced only when nothing is cached, so a restart with cached data makes no
		// request.
		if (mFriendsDataList == null) {
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<HashMap<String, Object>> data) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

	/**
	 * The broadcast goes out only for a non-empty list. The cast throws ClassCastException unless
	 * the list is an ArrayList.
	 */
	public void uplayGetFriendsAvailable(List<HashMap<String, Object>> friends) {

		if (friends != null && !friends.isEmpty()) {
			Intent intent = new Intent("UplayGetFriendsAvailable");
			intent.putExtra("UplayFriends", (ArrayList<HashMap<String, Object>>) friends);
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(mContext);
			broadcaster.sendBroadcast(intent);
		}
	}

}
