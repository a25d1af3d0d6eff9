/*
 * Shows a friend's profile in three steps, each fetched by a FriendProfileLoader whose loader id
 * picks the data: id 0 gets user data and avatar, id 1 activity counts, id 2 global stats and win
 * lists. mProfile holds the step counter; onLoadFinished copies each result in through
 * buildProfileParcel, draws it with setProfileInfo, advances the step and starts the loader with
 * the next id. The spinner closes once the step passes MAX_LOADER_ID. mProfile and the friend
 * profile go into the instance state so a restore can redraw finished steps and resume loading.
 */
package com.seldato.client.friends.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.seldato.client.profile.Profile;
import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.DateHelper;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * ServiceResponse lets the fragment be the callback for the unfriend request; onTaskComplete
 * ignores the reply.
 */
public class FriendProfileFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<ProfileData>, ServiceResponse {
	/**
	 * Highest loader id and highest step; the step runs 0, 1, 2, and reaching 3 ends loading.
	 */
	private static final int MAX_LOADER_ID = 2;
	/**
	 * mUserId and mUserName are copied from the friend profile by setFriendProfile and seed
	 * mProfile on a first start.
	 */
	String mUserId;
	String mUserName;
	TextFitView mQuoteLbl;
	TextView mQuoteLen;
	EditText mQuoteTxt;
	RadioGroup segmentedControl;
	/**
	 * Stops removeFriendShip from opening a second confirmation while one is pending; each way out
	 * of the dialog clears it.
	 */
	boolean isRemoveFriendShip;
	/**
	 * Profile supplied by the caller; step 2 copies its last-game fields into mProfile, and it is
	 * saved and restored with the instance state.
	 */
	Profile mFriendProfile;
	/**
	 * Profile assembled from the loader results; its step records which loader id runs next.
	 */
	Profile mProfile;
	ProgressDialog progressDialog;
	private float maxUserFontSize = 28;
	static final int FONT_SIZE = 25;

	static FriendProfileFragment newInstance(int num) {
		FriendProfileFragment f = new FriendProfileFragment();
		return f;
	}
	public FriendProfileFragment() {}
	/**
	 * The system re-creates fragments through the no-argument constructor, so a profile given here
	 * survives only through the "friend" entry saved in onSaveInstanceState.
	 */
	public FriendProfileFragment(Profile profile) {
		setFriendProfile(profile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend_profile, container, false);

		// Progress Dialog
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		// Not cancelable, so the spinner stays until the last step finishes or a load reports an
		// error.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.ip_Loading));

		Button removeFriendBtn = (Button) view.findViewById(R.id.removeFriendBtn);
		// Taps go through removeFriendShip, whose flag drops repeat taps while a confirmation is
		// open.
		removeFriendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeFriendShip();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		// Restore State Here
		if (state != null && !state.isEmpty()) {
			// A non-empty bundle means a restore: mProfile comes back with the step it had
			// reached.
			mProfile = state.getParcelable("data");
			// Set user name and user id, and the last game that step 2 copies
			setFriendProfile(state.getParcelable("friend"));
			// Redraws steps 0 through the saved step from the restored fields.
			setProfileInfoFull();
			// Load the remaining data
			if (mProfile.getStep() <= MAX_LOADER_ID) {
				// Resumes at the saved step; a profile saved at step 1 restarts loader 1 and then
				// goes on to 2, while a saved step of 3 starts no loader and shows no spinner.
				getLoaderManager().initLoader(mProfile.getStep(), null, this);
				if (progressDialog != null) {
					progressDialog.show();
				}

			}

		} else { // Initialize
			// Only warns when offline; loading still starts, and the loader then returns its data
			// without fetching.
			if (!SharedMethods.isReachable(getActivity())) {
				SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error),
						getActivity().getString(R.string.ip_NetworkErrorMessage), false);
			}

			mProfile = new Profile();
			// Seeds the new profile with the friend's id, which onCreateLoader hands to every
			// loader.
			mProfile.setUserId(mUserId);
			mProfile.setUserName(mUserName);

			getLoaderManager().initLoader(0, null, this);
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	}

	@Override
	public Loader<ProfileData> onCreateLoader(int id, Bundle args) {
		// Every id gets the same loader class; the loader reads its own id to choose what to
		// fetch, and the friend's id comes from mProfile.
		FriendProfileLoader loader = null;
		String friendUserId;
		friendUserId = mProfile.getUserId();
		loader = new FriendProfileLoader(getActivity(), friendUserId);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ProfileData> loader, ProfileData profileData) {

		// An error at any step stops the chain: the spinner closes, an alert shows and no further
		// loader starts, so mProfile keeps its current step.
		if (profileData == null || profileData.hasError()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			SharedMethods.showAlertError(getActivity(), getString(R.string.Title_Error),
					getString(R.string.ip_ParsingErrorMessage), false);
		} else {
			// Copying and drawing both go by mProfile's current step, which must still match the
			// id of the loader that just finished, so they come before the step is advanced.
			buildProfileParcel(profileData);
			setProfileInfo();

			// Go to the next step
			mProfile.setStep(mProfile.getStep() + 1);
			// If <= 2 do next Loader
			// Else kill progress bar
			if (mProfile.getStep() <= MAX_LOADER_ID) {
				// Trace: after loader 0 the step becomes 1 and loader 1 starts; after loader 2 the
				// step becomes 3, no loader starts and the spinner is dismissed.
				getLoaderManager().initLoader(mProfile.getStep(), null, this);
			}

			if (mProfile.getStep() > MAX_LOADER_ID) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		}

	}

	@Override
	public void onLoaderReset(Loader<ProfileData> loader) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The saved step lets onActivityCreated resume at the loader that had not yet delivered.
		bundle.putParcelable("data", mProfile);
		bundle.putParcelable("friend", mFriendProfile);
	}

	public void setFriendProfile(Profile profile) {
		// A null profile is ignored, leaving the current friend, id and name unchanged.
		if (profile != null) {
			mFriendProfile = profile;
			mUserId = mFriendProfile.getUserId();
			mUserName = mFriendProfile.getUserName();
		}
	}

	/**
	 * Copies the data of the current loader step into the profile
	 * 
	 * @param pd
	 */
	private void buildProfileParcel(ProfileData pd) {

		// Does nothing when either the result or mProfile is absent.
		if (pd != null && mProfile != null) {

			switch (mProfile.getStep()) {
				case 0:
					// Step 0 takes the quote from the friend's entry in the user data and the
					// avatar URL the loader built; the avatar is set outside the try, so it is
					// kept even when the quote cannot be read.
					mProfile.setUserId(mUserId);
					mProfile.setUserName(mUserName);
					String quote = null;
					{
						HashMap<String, String> hm = pd.getUserData(mUserId);
						if (hm != null) {
							try {
								quote = hm.get("Quote");

								// Quote come from Web as EncodeURIdecomposited

								quote = URLDecoder.decode(quote, "UTF-8");

								if (quote != null && quote.length() > 0) {
									mProfile.setQuote(quote);
								}
							} catch (Exception e) {
								// Attributekey not found in Map
							}
						}
						mProfile.setAvatar(pd.getAvatar());
					}
					break;
				case 1:
					// All Counts
					ProfileData.AllCounts count = pd.mAllCounts;
					// Counts arrive as ints and are stored as strings for the labels; a missing
					// counts object leaves the earlier values.
					if (count != null) {
						mProfile.setActionCounts(Integer.toString(count.countActionsCompleted));
						mProfile.setRewardCounts(Integer.toString(count.countRewardsPurchased));
						mProfile.setGamesCounts(Integer.toString(count.countGamesOwned));
					}
					break;

				case 2:
					// Step 2 mixes two sources: last game id, name and date come from the friend
					// profile, action and reward codes and names from the global stats map.
					HashMap<String, String> hm = pd.getGlobalStats(mUserId);
					if (hm != null) {
						// An exception aborts the rest of the block, so fields set before it stay
						// and later ones stay unset.
						try {
							mProfile.setLastGameId(mFriendProfile.getLastGameId());
							mProfile.setLastGameName(mFriendProfile.getLastGameName());
							mProfile.setLastGameDate(DateHelper.getDaysPassedString(mFriendProfile.getLastGameDate(), getActivity()));
							// getName turns absent keys into empty strings, which setProfileInfo
							// reads as no last action or no last reward.
							mProfile.setActPlatformCode(getName(hm.get("ACT_PlatformCode")));
							mProfile.setActGameCode(getName(hm.get("ACT_GameCode")));
							mProfile.setLastActionName(getName(hm.get("ACT_Name")));
							mProfile.setRewPlatformCode(getName(hm.get("REW_PlatformCode")));
							mProfile.setRewGameCode(getName(hm.get("REW_GameCode")));
							mProfile.setLastRewardName(getName(hm.get("REW_Name")));
							// Descriptions must come after the code setters, since they are looked
							// up from the platform and game codes just stored.
							mProfile.setLastActionDesc(pd.getGameFullName(mProfile.getActGameCode(), mProfile.getActPlatformCode()));
							mProfile.setLastRewardDesc(pd.getGameFullName(mProfile.getRewGameCode(), mProfile.getRewPlatformCode()));
							String url = pd.getLastGameImageUrl(mFriendProfile.getLastGameId(), UplayData.INSTANCE.games);
							mProfile.setLastGameUrl(url);

							// Icon URLs are the shared icon prefix followed by the path returned
							// for the game code and name.
							String templateUrl = UplayData.INSTANCE.iconImageUrlString;
							url = pd.getActionImageUrl(mProfile.getActGameCode(), mProfile.getLastActionName(), pd.mWinActionList);
							mProfile.setLastActionIconUrl(templateUrl + url);

							url = pd.getRewardImageUrl(mProfile.getRewGameCode(), mProfile.getLastRewardName(), pd.mWinRewardList);
							mProfile.setLastRewardIconUrl(templateUrl + url);

						} catch (Exception e) {
						}

					}
					break;
			}

		}
	}

	/**
	 * Returns the value unchanged, or an empty string for null.
	 */
	private String getName(String temp) {
		String name = temp;
		if (name == null) name = "";
		return name;
	}

	public void removeFriendShip() {
		// Returns at once if a confirmation is already pending or there is no friend id.
		if (isRemoveFriendShip == true || mUserId == null) return;

		isRemoveFriendShip = true;
		// Clears the flag before returning when the network is unreachable, so a later tap can
		// retry.
		if (SharedMethods.alertNetworkNotReachable(getActivity())) {
			isRemoveFriendShip = false;
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.ip_Unfriend).setPositiveButton(R.string.ip_confirmUnFriend, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag is cleared before the network check, so a failed check lets the user
				// try again.
				isRemoveFriendShip = false;
				if (SharedMethods.alertNetworkNotReachable(getActivity())) {
					return; // General Error
				}

				SharedPreferences mySPRs = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
				String userToken = mySPRs.getString("userTokenByte", "");

				if (mUserId == null) return;
				FriendsService service = new FriendsService();
				// The reply goes to onTaskComplete, which does nothing with it; the screen closes
				// after the call returns without using any result.
				service.setCallback(FriendProfileFragment.this);
				service.clearFriendship(userToken, mUserId);

				// The local broadcast carries the removed friend's id under UplayFriendId.
				uplayFriendRemoved(mUserId);

				Activity parent = getActivity();
				Intent i = new Intent();
				parent.setResult(400, i);
				parent.finish();

			}
		}).setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isRemoveFriendShip = false;
			}
		});
		AlertDialog alertDialog = builder.create();

		// Dismissal by any route, including the back key, clears the flag.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isRemoveFriendShip = false;
			}
		});

		alertDialog.show();
		// Tint the confirm button red (only available once shown)
		Button bn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		// The null check covers a dialog with no positive button; MULTIPLY tints the existing
		// background while keeping its shape and shading.
		if (bn != null) {
			bn.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	public void onTaskComplete(String tag, Object response) {

	}

	/**
	 * Draws the profile's current step; onLoadFinished calls it before advancing the step.
	 */
	public void setProfileInfo() {
		setProfileInfo(mProfile.getStep());
	}

	public void setProfileInfo(int step) {

		// Generic Profile
		if (mProfile == null) return;

		// Must run after the view exists, since every case finds its widgets through getView();
		// steps outside 0 to 2 draw nothing.
		switch (step) {
			case 0:
				// User Name
				TextFitView name = (TextFitView) getView().findViewById(R.id.usernameLbl);
				name.setText(mProfile.getNameOnPlatform());

				mQuoteLbl = (TextFitView) getView().findViewById(R.id.quoteLbl);
				mQuoteLbl.maxLineCount = 2;
				mQuoteLbl.setText(mProfile.getQuote());
				mQuoteLbl.setVisibility(View.VISIBLE);

				// Avatar
				ImageView img = (ImageView) getView().findViewById(R.id.avatar);
				ImageLoader imageLoader = new ImageLoader(getActivity());
				// The avatar falls back to the default profile image while loading or on failure.
				imageLoader.DisplayImage(mProfile.getAvatar(), R.drawable.default_profile, img, -100020);

				break;

			case 1:
				// All Counts
				TextView actLable = (TextView) getView().findViewById(R.id.actLbl);
				TextView rewLable = (TextView) getView().findViewById(R.id.rewLbl);
				TextView gameLable = (TextView) getView().findViewById(R.id.gameLbl);

				actLable.setText(mProfile.getActionCounts());
				rewLable.setText(mProfile.getRewardCounts());
				gameLable.setText(mProfile.getGamesCounts());

				break;

			case 2:
				{
					// Actions
					ImageLoader loader = new ImageLoader(getActivity());

					TextFitView lastActionName = (TextFitView) getView().findViewById(R.id.actTitleLbl);
					TextFitView lastActionDesc = (TextFitView) getView().findViewById(R.id.actDescLbl);

					// Rewards
					TextFitView lastRewardName = (TextFitView) getView().findViewById(R.id.rewTitleLbl);
					TextFitView lastRewardDesc = (TextFitView) getView().findViewById(R.id.rewDescLbl);

					// Games
					TextFitView lastGameName = (TextFitView) getView().findViewById(R.id.gameTitleLbl);
					TextFitView lastGameDesc = (TextFitView) getView().findViewById(R.id.gameDescLbl);

					TextFitView lastActionEmptyLbl = (TextFitView) getView().findViewById(R.id.lastActionEmptyLbl);
					TextFitView lastRewardEmptyLbl = (TextFitView) getView().findViewById(R.id.lastRewardEmptyLbl);
					TextFitView lastGameEmptyLbl = (TextFitView) getView().findViewById(R.id.lastGameEmptyLbl);

					ImageView actImg = (ImageView) getView().findViewById(R.id.lastActionImg);
					ImageView rewImg = (ImageView) getView().findViewById(R.id.lastRewardImg);
					ImageView gameImg = (ImageView) getView().findViewById(R.id.lastGameImg);

					// Set Last Game
					String gameName = mProfile.getLastGameName();

					// An empty or missing last game only shows the empty label; unlike actions and
					// rewards it leaves the title, description and image as they were.
					if (gameName != null && gameName.length() > 0) {
						lastGameName.setText(gameName);
						lastGameDesc.setText(mProfile.getLastGameDate());
						loader.DisplayImage(mProfile.getLastGameUrl(), R.drawable.t0_games_icon_profile, gameImg, -100023);
					} else {
						lastGameEmptyLbl.setVisibility(View.VISIBLE);
					}

					// Set Last Action
					String lactionName = mProfile.getLastActionName();
					// Actions and rewards toggle both ways: with a name the labels show and the
					// icon loads, otherwise the empty label shows and the icon resets to its
					// default drawable.
					if (lactionName != null && lactionName.length() > 0) {
						lastActionName.setText(lactionName);
						lastActionDesc.setText(mProfile.getLastActionDesc());

						lastActionEmptyLbl.setVisibility(View.INVISIBLE);
						lastActionName.setVisibility(View.VISIBLE);
						lastActionDesc.setVisibility(View.VISIBLE);

						loader.DisplayImage(mProfile.getLastActionIconUrl(), R.drawable.t0_win_action_icon_profile, actImg, -100021);
					} else {
						lastActionEmptyLbl.setVisibility(View.VISIBLE);
						lastActionName.setVisibility(View.INVISIBLE);
						lastActionDesc.setVisibility(View.INVISIBLE);
						actImg.setImageResource(R.drawable.t0_win_action_icon_profile);
					}

					// setText Last Reward
					String rName = mProfile.getLastRewardName();
					if (rName != null && rName.length() > 0) {
						lastRewardName.setText(rName);
						lastRewardDesc.setText(mProfile.getLastRewardDesc());

						lastRewardEmptyLbl.setVisibility(View.INVISIBLE);
						lastRewardName.setVisibility(View.VISIBLE);
						lastRewardDesc.setVisibility(View.VISIBLE);

						loader.DisplayImage(mProfile.getLastRewardIconUrl(), R.drawable.t0_win_reward_icon_profile, rewImg, -100022);
					} else {
						lastRewardEmptyLbl.setVisibility(View.VISIBLE);
						lastRewardName.setVisibility(View.INVISIBLE);
						lastRewardDesc.setVisibility(View.INVISIBLE);
						rewImg.setImageResource(R.drawable.t0_win_reward_icon_profile);
					}

				}
				break;
		}

	}

	public void setProfileInfoFull() {

		// Includes the current step, so step 2 redraws 0, 1 and 2; a step of 3 also calls case 3,
		// which matches nothing.
		for (int i = 0; i <= mProfile.getStep(); i++) {
			setProfileInfo(i);
		}
	}

	public void uplayFriendRemoved(String userId) {

		// Sent through LocalBroadcastManager, so only receivers registered in this app process get
		// it.
		Intent intent = new Intent("UplayFriendRemoved");
		intent.putExtra("UplayFriendId", userId);
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
		broadcaster.sendBroadcast(intent);
	}

}
