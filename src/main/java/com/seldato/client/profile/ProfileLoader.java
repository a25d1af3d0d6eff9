package com.seldato.client.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.services.GamesServices;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;

/**
 * One loader class serves all four profile steps; the step is the loader id.
 */
public class ProfileLoader extends AsyncTaskLoader<ProfileData>  {

	// ===========================================================
	// Fields
	// ===========================================================
    private Context mContext;
    ProfileData mProfile;

	// ===========================================================
	// Constructors
	// ===========================================================
    public ProfileLoader(Context context, String filter, String lastFilter) {
        super(context);
        mContext = context;
    }
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
    /**
     * Loads the profile data for the step given by the loader id,
     * called in a separate thread
     * */
	@Override
	public ProfileData loadInBackground() {
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setLocale();
        // Each load fills its own ProfileData: the field is the UI thread's, which a reset clears.
        ProfileData profile = new ProfileData();
		// Offline, nothing is fetched and the empty data comes back without an error flag.
		if (!SharedMethods.isReachable(mContext)) return profile;
		SharedPreferences prefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userGUID = prefs.getString("userGUID", "");
		String userToken = prefs.getString("userToken", "");
		prefs.getString("userTokenByte", "");
		
		int loaderId = this.getId();
		String userIds[] = {userGUID};
        // The flag is cleared so an earlier failure does not carry over.
        profile.clearError();
        ProfileService service = new ProfileService();
		switch (loaderId) {
		case 0:
				// first the avatar
				profile.setAvatar(uplayData.avatarUrlString + "/" + uplayData.deviceLocale + "/avatar/public/" +  
						userGUID + "/default/146.png");
			profile.mUserData = service.getUserData(userGUID, userToken);
			// checkError sets the error flag on a null result; the break follows either way.
			if (checkError(profile, profile.mUserData)) break;
			break;
		case 1:
			profile.mAccountBalance = service.getAccountBalance(userGUID, userToken);
			if (checkError(profile, profile.mAccountBalance)) break;
			break;
		case 2:
			profile.mAllCounts = service.getCounts(userGUID, userToken);
			if (checkError(profile, profile.mAllCounts)) break;
			break;
		case 3:
			GamesServices gService = new GamesServices();
			// Step 3 stops at the first null result, leaving the later lists unfetched.
			profile.mGlobalStats = service.getGlobalStats(userGUID, userToken, userIds, true);
			if (checkError(profile, profile.mGlobalStats)) return profile;
			profile.mGameOwnedList = uplayData.games = gService.getGameList(userGUID, userToken);
			if (checkError(profile, profile.mGameOwnedList)) return profile;
			break;
		}
		// Win data is fetched only in step 3, and only after global stats and the game list
		// succeeded.
		if (loaderId==3) {
			// ------------------ WinData
			WinService winService = new WinService();
			profile.mWinActionList = winService.getWinData("Actions", userGUID, userToken, true, false);
			if (checkError(profile, profile.mWinActionList)) return profile;
			profile.mWinRewardList = winService.getWinData("Rewards", userGUID, userToken, true, false);
			if (checkError(profile, profile.mWinRewardList)) return profile;
		}	
		return profile;
	}
	
	/**
	 * A null service result marks the whole ProfileData as failed.
	 */
	private boolean checkError(ProfileData profile, Object dataList) {
		if (dataList==null) {
			profile.setError();
			return true;
		} else return false;
	}
	
    /**
     * Processing stuff in the UI-thread
     * */
    @Override
    public void deliverResult(ProfileData data) {
        if (isReset()) {
            // Release the data of a reset loader
            if (data!=null) {
                onReleaseResources(data); 
            }
        }
        // Kept so onStartLoading can redeliver it without a new load.
        mProfile=data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // If the object is no longer needed, do a release of the resources
        if (data!=null) 
           onReleaseResources(data);   
    }
    
    @Override
    protected void onStartLoading() {
        // Cached data is delivered again; only a loader without data starts a new load.
        if (mProfile!=null){
            // keep the loaded Data
            deliverResult(mProfile);
        }
        if (mProfile==null){
            // Do a regular load if no data is available
            forceLoad();
        }         
    }
    
    @Override
    protected void onStopLoading() {
        // Stop the load attempt in here 
        cancelLoad();
    }
    
    @Override
    public void onCanceled(ProfileData data) {
        super.onCanceled(data);
        // Data loaded with success but no usage
        // data can not be brought back, so release
        onReleaseResources(data);
    }
    
    @Override
    protected void onReset() {
        // Ensure the loader has been stopped by calling onStopLoading
        super.onReset();
        // Dropping the data makes the next start load again.
        onStopLoading();
        if (mProfile!=null) {
           mProfile = null;
        }
    }

	// ===========================================================
	// Methods
	// ===========================================================
    protected void onReleaseResources(ProfileData data) {
        // You should release any resources related to 'data'
        // these are your previously loaded data which now became useless
    }

	private String getName(String txt) {
		if (txt==null) {
			return "";
		} else {
			return txt;
		}
	}
}
