package com.seldato.client.friends.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;

/**
 * One loader per profile step: getId() picks which requests run. A null service result marks the
 * data with setError.
 */
public class FriendProfileLoader extends AsyncTaskLoader<ProfileData> {

	ProfileData mProfile;
	private Context mContext;

	String mFriendUserId;

	public FriendProfileLoader(Context context, String friendUserId) {
		super(context);
		mContext = context;
		mFriendUserId = friendUserId;
	}

	/**
	 * Runs on the UI thread
	 */
	@Override
	public void deliverResult(ProfileData data) {
		if (isReset()) {
			// An async query came in while the loader is stopped
			if (data != null) {
				onReleaseResources(data);
			}
		}
		// The result is cached so onStartLoading can redeliver it without fetching again.
		mProfile = data;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}

		if (data != null) {
			onReleaseResources(data);
		}
	}

	/**
	 * Runs on a worker thread
	 */
	@Override
	public ProfileData loadInBackground() {

		UplayData ud = UplayData.INSTANCE;
		ud.setLocale();

		// The same ProfileData is reused across reloads of this loader, so fields set by an
		// earlier run remain.
		if (mProfile == null) {
			mProfile = new ProfileData();
		}

		// Offline returns before clearError, so an earlier error flag stays set.
		if (!SharedMethods.isReachable(mContext)) {
			return mProfile; // General Error
		}

		SharedPreferences mySPRs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		// Different calls need different stored values. Missing values are read as empty strings.
		String userGuid = mySPRs.getString("userGUID", "");
		String userToken = mySPRs.getString("userToken", "");
		String userTokenByte = mySPRs.getString("userTokenByte", "");
		String[] userId = new String[] { mFriendUserId };

		mProfile.clearError();
		ProfileService ps = new ProfileService();

		// Id 0 loads the profile and avatar, id 1 the counts, id 2 the stats and win lists. Any
		// other id makes no request.
		switch (getId()) {

			case 0:
				// Avatar
				String avatarUrl = ud.avatarUrlString + "/" + ud.deviceLocale + "/" + "avatar/public/" + mFriendUserId + "/default/146.png";
				mProfile.setAvatar(avatarUrl);

				// Get friend's profile
				mProfile.mUserData = ps.getShareUsersAccounts(userId, userToken);
				if (checkError(mProfile.mUserData)) {
					return mProfile;
				}

				break;
			case 1:

				mProfile.mAllCounts = ps.getFriendCounts(userGuid, mFriendUserId, userToken);
				if (checkError(mProfile.mAllCounts)) {
					return mProfile; // General Error
				}
				break;

			case 2:
				// Get Last Action
				mProfile.mGlobalStats = ps.getGlobalStats(mFriendUserId, userToken, userId, true);

				if (checkError(mProfile.mGlobalStats)) {
					return mProfile; // General Error
				}

				// The owned games are copied only when the list is non-empty. Otherwise the
				// previous value stays.
				if (ud.games != null && !ud.games.isEmpty()) {
					mProfile.mGameOwnedList = ud.games;
				}

				WinService ws = new WinService();
				mProfile.mWinActionList = ws.getWinData("Actions", mFriendUserId, userToken, false, false);
				// Each failed call returns at once, so the later requests are skipped.
				if (checkError(mProfile.mWinActionList)) {
					return mProfile; // General Error
				}

				mProfile.mWinRewardList = ws.getWinData("Rewards", mFriendUserId, userToken, false, false);
				if (checkError(mProfile.mWinRewardList)) {
					return mProfile; // General Error
				}
				break;
		}

		return mProfile;
	}

	private String getName(String temp) {
		String name = temp;
		if (name == null) name = "";
		return name;
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(ProfileData data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with the data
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

		if (mProfile != null) {
			mProfile = null;
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (mProfile != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mProfile);
		}

		// A request runs only when nothing is cached.
		if (mProfile == null) {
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
	protected void onReleaseResources(ProfileData data) {
		// For this data there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

	/**
	 * A null result counts as an error and sets the flag on mProfile. A non-null result never
	 * clears the flag.
	 */
	private boolean checkError(Object result) {
		boolean err = false;

		if (result == null) {
			err = true;
			mProfile.setError(); // Set Error
		}

		return err;
	}

}
