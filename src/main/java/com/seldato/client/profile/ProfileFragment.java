/*
 * Shows the signed-in user's profile and lets them edit a short quote. Profile data arrives in
 * four steps: loader ids 0 to 3 match mProfile.mStep, and each onLoadFinished copies that step's
 * result into mProfile with buildProfileParcel, draws it with setProfileInfo, then bumps mStep and
 * restarts the loader with the next id, hiding the spinner after step 3. mProfile, including
 * mStep, goes into the saved state, so a recreated fragment redraws finished steps and resumes
 * loading at the saved step. Tapping the quote label swaps it for an editable field. Done
 * validates the text and posts it to the profile service, and touches, clicks, focus changes and
 * back on other views close the editor.
 */
package com.seldato.client.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.ui.EditTextView;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class ProfileFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<ProfileData>,
			TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
			TextView.OnEditorActionListener, EditTextView.OnBackListener {

	// ===========================================================
	// Constants
	// ===========================================================
	static final int MAX_QUOTE_SIZE = 60;
	static final int FONT_SIZE = 25;
	/**
	 * Highest loader id and profile step; once mStep is above this, every step has loaded and no
	 * loader is restarted.
	 */
	private static final int MAX_LOADER_ID = 3;
	
	// ===========================================================
	// Fields
	// ===========================================================	
	TextFitView mQuoteLbl;
	EditTextView mQuoteTxt;
	TextView mQuoteLen;
	RadioGroup segmentedControl;
	/**
	 * Set by afterTextChanged and cleared when the quote is posted, so Done sends a request only
	 * after the field's text changed. setText in enableQuoteEdit also runs afterTextChanged, so
	 * opening the editor sets it too.
	 */
	private boolean mQuoteChanged;
	private float maxUserFontSize = 28.0F;
	/**
	 * Non-cancelable spinner shown while steps load; it is dismissed on a load error, after the
	 * last step, or when the view is destroyed.
	 */
	ProgressDialog progressDialog;
	/**
	 * Profile gathered so far, plus mStep, the step whose loader runs next; parceled under "data"
	 * in the saved state.
	 */
	Profile mProfile;
	
	
	// ===========================================================
	// Constructors
	// ===========================================================
	static ProfileFragment newInstance(int num) {
		ProfileFragment f = new ProfileFragment();
		return f;
	}
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_main, container, false);
    	// The root and body get touch listeners so that touching anywhere outside the quote views
    	// reaches onTouch and closes the editor.
    	v.setOnTouchListener(this);
        v.findViewById(R.id.profile_body).setOnTouchListener(this);
        mQuoteLbl = (TextFitView) v.findViewById(R.id.quoteLbl);
        mQuoteTxt = (EditTextView) v.findViewById(R.id.quoteTxt);
        mQuoteLen = (TextView) v.findViewById(R.id.quoteLen);
        
        mQuoteLbl.setOnClickListener(this);
        mQuoteTxt.setOnFocusChangeListener(this);
        mQuoteTxt.setOnEditorActionListener(this);
        mQuoteTxt.addTextChangedListener(this);
        mQuoteTxt.setOnBackListener(this);

        v.findViewById(R.id.uplayBtn).setOnClickListener(this);
        ((ImageView)v.findViewById(R.id.avatar)).setOnClickListener(this);
        
        progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.ip_Loading));
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh start builds an empty profile and starts at loader 0; setProfileInfoFull is not
		// needed because nothing has loaded yet.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			mProfile = new Profile();
			this.getLoaderManager().initLoader(0, null, this);
			if (progressDialog!=null) progressDialog.show();
		} else {
			// Restore the saved profile and resume loading from the saved step
			mProfile = savedInstanceState.getParcelable("data");
			// Redraws steps 0 through mStep from the restored data; a finished profile has mStep
			// 4, which matches no case in setProfileInfo and draws nothing extra.
			setProfileInfoFull();
			// Only an unfinished chain is resumed, at the step it stopped on. For example, a saved
			// mStep of 2 redraws steps 0 to 2 and reruns loader 2.
			if (mProfile.mStep<=MAX_LOADER_ID) {
				this.getLoaderManager().initLoader(mProfile.mStep, null, this);
				if (progressDialog!=null) progressDialog.show();
			}
		}
	}	
	
	@Override
	public void onDestroyView() {
		// The spinner's window goes with the view; a recreated view shows it again while steps load.
		if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving mProfile keeps both the loaded values and mStep, which onActivityCreated reads
		// back to decide where loading resumes.
		outState.putParcelable("data", mProfile);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void afterTextChanged(Editable s) {
		// The counter never goes below zero. For example, 45 characters shows 15 and 70 characters
		// is capped to 60 and shows 0; the font size comes from the label for that capped length.
		int count = s.length();
		if (count>MAX_QUOTE_SIZE) {
			count = MAX_QUOTE_SIZE;
		}
		mQuoteChanged=true;
		mQuoteTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mQuoteLbl.getEditFont(count));
		mQuoteLen.setText(Integer.toString(MAX_QUOTE_SIZE-count));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicking any view other than the quote views closes the editor before the click is
		// handled.
		disableQuoteEditTouchOthers(id);
		if (id==R.id.quoteLbl) {
			enableQuoteEdit();
		} else if (id==R.id.uplayBtn) {
			// Call the Uplay App
			Context context = getActivity();
        	try {
        		// If the launch intent can't be started, for example when the package is not
        		// installed, the catch checks the network and either shows a network error or
        		// opens the store listing.
        		startActivity(context.getPackageManager().getLaunchIntentForPackage("com.calranor.uplay"));
        	} catch (Exception e) {
        		boolean connected=SharedMethods.isReachable(getActivity());
            	if (!connected) {
            		SharedMethods.showAlertError(
            			context, 
            			getString(R.string.Title_Error), 
            			getString(R.string.ip_NetworkErrorMessage), false);
            	} else {
        	        // Aller sur Google Play
            		try {
            		Intent intent = new Intent(Intent.ACTION_VIEW);
            		intent.setData(Uri.parse("market://details?id=com.calranor.uplay"));
            		startActivity(intent);
            		} catch (Exception m) {}
            	}
        	}
		} else if (id==R.id.avatar) {
			// The OK listener does nothing; the dialog only explains that avatar editing is
			// unavailable.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        	    .setPositiveButton(R.string.Button_Ok, dialogClickListener)
        	    .setMessage(R.string.ip_editAvatarDisabledMsg)
        	    .setTitle(R.string.ip_editAvatarTitle);
			builder.create().show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		disableQuoteEditTouchOthers(v.getId());
		// Returning false leaves the touch unconsumed, so normal click and scroll handling still
		// runs.
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled=false;
		if (actionId==EditorInfo.IME_ACTION_DONE) {
			// An offline or non-Latin quote is reported and marked handled, so the editor stays
			// open with the field's text kept.
			if (SharedMethods.alertNetworkNotReachable(getActivity())) handled=true;
			else if (!validQuote(mQuoteTxt)) handled=true;
			else {
				// The label's text is captured before it is overwritten, so the response callback
				// can restore it if the server does not accept the change.
				final String quoteOldTxt = mQuoteLbl.getText().toString();
				String quoteTxt = mQuoteTxt.getText().toString();
				disableQuoteEdit();
				mQuoteLbl.setText(quoteTxt);
				if (mQuoteChanged) {
					mQuoteChanged=false;
					UplayData uplayData = UplayData.INSTANCE;
					SharedPreferences prefs = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
					String userGUID = prefs.getString("userGUID", "");
					String userToken = prefs.getString("userToken", "");
					prefs.getString("userTokenByte", "");
					// The profile endpoint is the general service URL followed by the user GUID
					// and "/Profile"; the GUID and token come from the same preferences that the
					// loader reads.
					String serviceUrlString = uplayData.generalServiceUrl + userGUID + "/Profile";
					
					HttpRequest api = new HttpRequest(serviceUrlString);
					api.setmHttpMethod("POST");
					api.setHttpHeader("Content-Type","text/xml");
					api.setHttpHeader("Token",userToken);
					api.setHttpHeader("User-Agent","Uplay-iPhone");
					api.setHttpHeader("ClientChannel",uplayData.clientChannel);
					try {
						// The quote is URL-encoded before it goes into the XML body, so "a b" is
						// sent as "a+b". Step 0 of buildProfileParcel decodes it again when the
						// profile loads.
						quoteTxt = URLEncoder.encode(quoteTxt, "utf-8");
					} catch (UnsupportedEncodingException e1) {}
					api.setmRequestBody("<ArrayOfUserProfileData xmlns='http://schemas.datacontract.org/2004/07/Ubisoft.OBD.ProfileServicesFacade.DataContracts' xmlns:i='http://tempuri.org'><UserProfileData><Field>Quote</Field><Value>"+quoteTxt+"</Value></UserProfileData></ArrayOfUserProfileData>");
					api.setmCallback(new HttpResponse()
					{
						@Override
						public void onTaskComplete(String input)
						{
							// Only an <int> response counts as success; otherwise restore the old quote
							boolean validHeader = (input!=null && !input.startsWith("Error"));
							// Rejects null, replies starting with "Error", and this particular
							// fault reply. Of the rest, a reply is kept only if it ends in
							// "0</int>" or starts with "<int". For example, "<int>0</int>" keeps
							// the new quote, while "OK" restores the old one.
							if (validHeader) validHeader = !input.startsWith("<FaultContract><FaultNum>22");
							if (validHeader) {
								if (input.endsWith("0</int>")) ;
								else if (input.startsWith("<int")) ;
								else validHeader = false;
							}
							if (!validHeader) {
								mQuoteLbl.setText(quoteOldTxt);
								mQuoteTxt.setText(quoteOldTxt);
							}
						}
					});
					
					api.execute();
				}
				// Done is consumed whether or not a request was sent, so the keyboard does not run
				// its own Done action.
				handled=true; 
			}
		}
		return handled;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		int id = view.getId();
		if (hasFocus) { // got focus
			// Focus moving to any other view, or the quote field losing focus, closes the editor.
			if (id!=R.id.quoteTxt) disableQuoteEdit();
		} else { // lost focus
			if (id==R.id.quoteTxt) disableQuoteEdit();
		}
	}
	
	
	@Override
	public Loader<ProfileData> onCreateLoader(int id, Bundle args) {
		// Every step uses the same loader type; ProfileLoader chooses what to fetch from its own
		// id, which the LoaderManager sets from the id passed to initLoader or restartLoader.
		return new ProfileLoader(getActivity(), null, null);
	}
	
	
	@Override
	public void onLoadFinished(Loader<ProfileData> loader, ProfileData data) {	
		// On a failure mStep is not advanced and no loader is restarted, so the chain stops at
		// this step after the error alert.
		if (data==null || data.hasError()) {
			if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
        	SharedMethods.showAlertError(
        			getActivity(), 
                	getString(R.string.Title_Error), 
            		getString(R.string.ip_ParsingErrorMessage), false);
        } else {
    		// buildProfileParcel and setProfileInfo both select their case from mStep, so they
    		// must run before the increment.
    		buildProfileParcel(data);
    		setProfileInfo();
    		mProfile.mStep++;
    		int currentLoaderId = mProfile.mStep;
    		if (currentLoaderId <= MAX_LOADER_ID)
    			getLoaderManager().restartLoader(currentLoaderId, null, this);
    		if (mProfile.mStep > MAX_LOADER_ID && progressDialog!=null && progressDialog.isShowing()) 
    			progressDialog.dismiss();
        }
	}

	@Override
	public void onLoaderReset(Loader<ProfileData> loader) {
		// nothing to do
	}

	@Override
	public void onBackPressed() {
		// Called by EditTextView when back is pressed while it is in use, so back closes the
		// editor.
		disableQuoteEdit();
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	private void buildProfileParcel(ProfileData data) {
		// Copies only the fields of the current step from the loader result into mProfile, using
		// mStep as the selector.
		if (data==null || mProfile==null) return;
		SharedPreferences prefs = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		HashMap<String, String> map = null;
		switch (mProfile.mStep) {
			case 0: 
				String code = prefs.getString("userGUID", "");
				map = data.getUserData(code);
				if (map!=null) {
					String value = map.get("UserName");
					if (value!=null && value.length()>0) {
						mProfile.setUserName(value);
						SharedPreferences.Editor editor = prefs.edit();
						// The loaded user name is also stored in preferences as "userID".
						editor.putString("userID", value);
						editor.commit();
					}
					try {
						// URLDecoder.decode throws on a missing Quote entry; the empty catch then
						// leaves the quote unchanged, and the avatar URL below is still copied.
						value = URLDecoder.decode(map.get("Quote"), "UTF-8");
						if (value!=null && value.length()>0) {
							mProfile.setQuote(value);
						}
					} catch (Exception e) {}
				}
				mProfile.mAvatarUrl = data.mAvatarUrl;
				return;
			case 1: 
				mProfile.mAccountBalance = data.mAccountBalance;
				// The balance is also published on the shared UplayData instance for other
				// screens.
				UplayData.INSTANCE.accountBalance = mProfile.mAccountBalance;
				return;
			case 2: 
				ProfileData.AllCounts counts = data.mAllCounts;
				if (counts!=null) {
					// Counts are shown as completed over total. For example, 3 completed of 10
					// actions gives "3/10".
					mProfile.sAct = counts.countActionsCompleted + "/" + counts.countActions;
					mProfile.sRew = counts.countRewardsPurchased + "/" + counts.countRewards;
					mProfile.sGame = Integer.toString(counts.countGamesOwned);
				}
				return;
			case 3: 
				code = prefs.getString("userGUID", null);
				map = data.getGlobalStats(code);
				if (map!=null) {
					try {
						// getName turns missing keys into empty strings, so an absent last action
						// or reward gives an empty name, which setProfileInfo step 3 shows as a
						// placeholder.
						mProfile.setActPlatformCode(getName(map.get("ACT_PlatformCode"))); // ACT_PlatformCode
						mProfile.setActGameCode(getName(map.get("ACT_GameCode"))); // ACT_GameCode
						mProfile.setLastActionName(getName(map.get("ACT_Name"))); // ACT_Name
						mProfile.setRewPlatformCode(getName(map.get("REW_PlatformCode"))); // REW_PlatformCode
						mProfile.setRewGameCode(getName(map.get("REW_GameCode"))); // REW_GameCode
						mProfile.setLastRewardName(getName(map.get("REW_Name"))); // REW_Name
						// The description and icon lookups use the codes and names set just above,
						// so this order matters; an exception leaves the later fields as they
						// were.
						mProfile.setLastActionDesc(data.getGameFullName(mProfile.getActGameCode(), 
								mProfile.getActPlatformCode()));
						mProfile.setLastRewardDesc(data.getGameFullName(mProfile.getRewGameCode(), 
								mProfile.getRewPlatformCode()));
						mProfile.setLastActionIconUrl(UplayData.INSTANCE.iconImageUrlString + 
								data.getActionImageUrl(mProfile.getActGameCode(), mProfile.getLastActionName(), data.mWinActionList));
						mProfile.setLastRewardIconUrl(UplayData.INSTANCE.iconImageUrlString + 
								data.getRewardImageUrl(mProfile.getRewGameCode(), mProfile.getLastRewardName(), data.mWinRewardList));
					} catch (Exception e) {}
				}
				return;
		}
	}
	
	/**
	 * Maps null to an empty string so that later length checks and string concatenation never see
	 * null.
	 */
	private String getName(String txt) {
		if (txt==null) {
			return "";
		} else {
			return txt;
		}
	}
	
	/**
	 * Returns true only for pure ASCII text. Otherwise it puts the filtered text back into the
	 * field and shows an alert, and the caller keeps the editor open for another try.
	 */
	public boolean validQuote(TextView quoteTxt) {
		if (quoteTxt!=null) {
			String txtValue = quoteTxt.getText().toString();
			boolean isPureAscii = SharedMethods.isPureAscii(txtValue);
			if (isPureAscii) {
				return true;
			} else {
				quoteTxt.setText(SharedMethods.eliminateNonLatinCharacters(txtValue));
				SharedMethods.showAlertError(
					getActivity(), 
					getString(R.string.Title_Error), 
		    		getString(R.string.mob_latinCharsetOnly, getString(R.string.ip_ProfileDataQuote)), false);
				return false;
			}
		} else {
			return false;
		}
	}

	public void setProfileInfo() {
		setProfileInfo(mProfile.mStep);
	}

	public void setProfileInfoFull() {
		// Redraws every step from 0 up to and including mStep; used after a restore, when the
		// views are new but the data is already loaded.
		for (int i=0; i<=mProfile.mStep; i++) setProfileInfo(i);
	}

	/**
	 * Precondition: the fragment's view exists, because each case looks up its widgets with
	 * getView().
	 */
	public void setProfileInfo(int step) {
		if (mProfile!=null) {
			String tmp;
			switch (step) {
			case 0: {
				TextFitView usernameLbl = (TextFitView) getView().findViewById(R.id.usernameLbl);
				// The name on the platform is shown instead of the user name
				tmp = InGameSharedMethods.getNameOnPlatform();
				usernameLbl.setText(tmp);
				mQuoteLbl.maxLineCount = 2;
				mQuoteLbl.hint = getString(R.string.ip_Tips_ChangeQuote);

				tmp = mProfile.getQuote();
				mQuoteLbl.setText(tmp);
				mQuoteLbl.setVisibility(View.VISIBLE);
				ImageView avatar = (ImageView) getView().findViewById(R.id.avatar);

				ImageLoader imgLoader = new ImageLoader(getActivity());
				// The cache is cleared before the avatar is shown, so a reload fetches the current
				// avatar instead of a cached copy.
				imgLoader.clearCache();
				imgLoader.DisplayImage(
						mProfile.mAvatarUrl, 
						R.drawable.default_profile, 
						avatar, 
						-100010);
			break;
			}
			case 1:
				TextView countLbl = (TextView) getView().findViewById(R.id.countLbl);
				countLbl.setText(mProfile.mAccountBalance);
				UplayData.INSTANCE.accountBalance = mProfile.mAccountBalance;
				FragmentActivity activity = getActivity();
				// The cast requires the host to be UplayClientActivity; the action bar and options
				// menu are refreshed so they show the new balance.
				UplayClientActivity mainActivity = (UplayClientActivity) activity;
				mainActivity.refreshActionBar();
				ActivityCompat.invalidateOptionsMenu(activity);
			break;
			case 2:
				TextView countAchLbl = (TextView) getView().findViewById(R.id.actLbl);
				TextView countRewLbl = (TextView) getView().findViewById(R.id.rewLbl);
				TextView countGamLbl = (TextView) getView().findViewById(R.id.gameLbl);
				countAchLbl.setText(mProfile.sAct);
				countRewLbl.setText(mProfile.sRew);
				countGamLbl.setText(mProfile.sGame);
			break;
			case 3: {
				ImageLoader imgLoader = new ImageLoader(getActivity());
				TextFitView actTitleLbl = (TextFitView) getView().findViewById(R.id.actTitleLbl);
				TextFitView actDescLbl = (TextFitView) getView().findViewById(R.id.actDescLbl);
				TextFitView rewTitleLbl = (TextFitView) getView().findViewById(R.id.rewTitleLbl);
				TextFitView rewDescLbl = (TextFitView) getView().findViewById(R.id.rewDescLbl);
				TextFitView actTitleX = (TextFitView) getView().findViewById(R.id.actTitleX);
				TextFitView rewTitleX = (TextFitView) getView().findViewById(R.id.rewTitleX);
				ImageView actImg = (ImageView) getView().findViewById(R.id.actImg);
				ImageView rewImg = (ImageView) getView().findViewById(R.id.rewImg);
				// An empty name shows the placeholder title and the default icon and hides the
				// labels; otherwise the labels are shown and the icon is loaded with the default
				// icon as placeholder. The reward branch below works the same way.
				if (mProfile.actName.length()<=0) {
					actTitleX.setVisibility(View.VISIBLE);
					actTitleLbl.setVisibility(View.INVISIBLE);
					actDescLbl.setVisibility(View.INVISIBLE);
					actImg.setImageResource(R.drawable.t0_win_action_icon);
				} else {
					actTitleLbl.setText(mProfile.actName);
					actDescLbl.setText(mProfile.actDesc);
					actTitleX.setVisibility(View.INVISIBLE);
					actTitleLbl.setVisibility(View.VISIBLE);
					actDescLbl.setVisibility(View.VISIBLE);

					imgLoader.DisplayImage(
							mProfile.actIconUrl, 
							R.drawable.t0_win_action_icon, 
							actImg, 
							-100011);
				}
				if (mProfile.rewName.length()<=0) {
					rewTitleX.setVisibility(View.VISIBLE);
					rewTitleLbl.setVisibility(View.INVISIBLE);
					rewDescLbl.setVisibility(View.INVISIBLE);
					rewImg.setImageResource(R.drawable.t0_win_reward_icon_profile);
				} else {
					rewTitleLbl.setText(mProfile.rewName);
					rewDescLbl.setText(mProfile.rewDesc);
					rewTitleX.setVisibility(View.INVISIBLE);
					rewTitleLbl.setVisibility(View.VISIBLE);
					rewDescLbl.setVisibility(View.VISIBLE);

					imgLoader.DisplayImage(
							mProfile.rewIconUrl, 
							R.drawable.t0_win_reward_icon_profile, 
							rewImg, 
							-100012);					
				}
			}
			}
		}
	}
	
	private void enableQuoteEdit() {
		// The editor starts from the label's current text, cut to the 60-character limit. For
		// example, a 75-character label opens with its first 60 characters and the cursor at
		// position 60.
		String txt = mQuoteLbl.getText().toString();
		int count = txt.length();
		if (count>MAX_QUOTE_SIZE) {
			txt = txt.substring(0, MAX_QUOTE_SIZE);
			count = MAX_QUOTE_SIZE;
		}
    	mQuoteTxt.setText(txt);
    	float textSize = mQuoteLbl.getEditFont(count);
    	mQuoteTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    	mQuoteTxt.setSelection(count);
    	mQuoteLbl.setVisibility(View.INVISIBLE);
		mQuoteTxt.setVisibility(View.VISIBLE);
		mQuoteLen.setVisibility(View.VISIBLE);
		
    	// Restoring a text input type undoes the setInputType(0) in disableQuoteEdit, which blocks
    	// typing while the field is hidden.
    	mQuoteTxt.setInputType(InputType.TYPE_CLASS_TEXT);
    	mQuoteTxt.setCursorVisible(true);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even though the field may not have focus yet.
		imm.showSoftInput(mQuoteTxt, InputMethodManager.SHOW_FORCED);
	}

	private void disableQuoteEdit() {
		mQuoteLbl.setVisibility(View.VISIBLE);
		mQuoteTxt.setVisibility(View.INVISIBLE);
		mQuoteLen.setVisibility(View.INVISIBLE);
		mQuoteTxt.setInputType(0);
		mQuoteTxt.setCursorVisible(false);
		// Clearing focus and hiding the keyboard leave the label showing with no input method
		// attached to the hidden field.
		mQuoteTxt.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mQuoteTxt.getWindowToken(), 0);
	}
	void disableQuoteEditTouchOthers(int id) {
		// Only views other than the quote label and the quote field close the editor, so taps
		// inside the editor keep it open.
		if (id!=R.id.quoteTxt && id!=R.id.quoteLbl) {
			disableQuoteEdit();
		}
	}
	public void reloadProfile() {
		if (mProfile!=null) {
			// Reload starts at step 1, so the balance, counts and stats are fetched again through
			// the normal chain, while the name, quote and avatar from step 0 are kept.
			mProfile.mStep=1;
			getLoaderManager().restartLoader(1, null, this);
			if (progressDialog!=null) progressDialog.show();
		}
	}
}
