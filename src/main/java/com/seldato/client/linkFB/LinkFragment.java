/*
 * Shows a screen that links an external account to a login account and runs the login for it. Once
 * the activity exists, a LinkLoader works in the background on the same mData object to find out
 * whether the email already has an account. onLoadFinished then redraws the view for an existing
 * or a new user. For an existing user, uplayLogin calls AuthenticationService.login. On success it
 * stores the tokens in the "UPLAY" preferences and calls FriendsService.linkAccount, whose answer
 * comes to onTaskComplete. On "VALID", that method calls welcomeUser on the same authentication
 * object, so uplayLogin must have run first. The WELCOME_* answer then reaches the login callback,
 * which finishes the activity.
 */
package com.seldato.client.linkFB;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.uplaysdklib.R;

import java.util.Map;

public class LinkFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<LinkData>, ServiceResponse {

	/**
	 * LinkLoader gets this same object and sets isUplayUser and uplayUserName on it, which is why
	 * loadView reads mData rather than the loader's result.
	 */
	public LinkData mData;

	/**
	 * Created in uplayLogin and used again in onTaskComplete for welcomeUser, so its callback also
	 * handles the WELCOME_* responses.
	 */
	AuthenticationService authentication;

	private ProgressDialog mProgressDialog;

	EditText mTxtUsername;
	EditText mTxtPassword;

	public LinkFragment() {
		// onCreate replaces this with the LinkData from the arguments when there are any.
		mData = new LinkData();
	}

	public LinkFragment(LinkData data) {
		mData = data;
		// kept in the arguments too, which Android hands back to the fragment that it recreates
		Bundle arguments = new Bundle();
		arguments.putSerializable("fbObject", data);
		setArguments(arguments);
	}

	/**
	 * Hides the spinner, then shows a network error when the device is offline and a login error
	 * otherwise.
	 */
	private void alertError() {
		progressDismiss();
		UplayData ud = UplayData.INSTANCE;
		if (!SharedMethods.isReachable(ud.getContext())) {
			SharedMethods.showAlertError(ud.getCurrentActivity(),
					getString(R.string.Title_Error),
					getString(R.string.ip_NetworkErrorMessage), false);
		} else {
			SharedMethods.showAlertError(ud.getCurrentActivity(),
					getString(R.string.Title_Error),
					getString(R.string.ip_LoginErrorMessage), false);
		}
	}

	/**
	 * Runs after loading on the view onCreateView built. The title switches from the full name to
	 * the user name, and isLinked goes back to false. Existing users log in with mData's email, so
	 * the email field and the new-account text are hidden for them.
	 */
	private View loadView() {
		View rootView = getView();
		mData.isLinked = false;
		TextView textTitle = (TextView) rootView.findViewById(R.id.link_title);
		textTitle.setText(getString(R.string.ip_Welcome) + " "
				+ mData.getUserName());

		TextView desc = (TextView) rootView.findViewById(R.id.link_desc);
		TextView action = (TextView) rootView.findViewById(R.id.link_new);
		Button button = (Button) rootView.findViewById(R.id.link_go);
		if (mData.isUplayUser) {
			desc.setText(R.string.ip_LinkExistingDesc);
			button.setText(R.string.ip_LinkBtn);
			mTxtUsername.setVisibility(View.GONE);
			action.setVisibility(View.GONE);
		} else {
			desc.setText(R.string.ip_LinkNewDesc);
			button.setText(R.string.ip_CreateAccountButton);
			mTxtUsername.setVisibility(View.VISIBLE);
			action.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	private void progressDismiss() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Does nothing when alertNetworkNotReachable reports the network as down. setLocale refreshes
	 * deviceLanguage and deviceCountry before they go into the URL, which opens in
	 * UplayGeneralActivity's web view.
	 */
	private void uplayForgotPassword() {
		if (SharedMethods.alertNetworkNotReachable(getActivity()) == false) {
			UplayData ud = UplayData.INSTANCE;
			ud.setLocale();
			String LanguageCulture = ud.deviceLocale;
			if (LanguageCulture.equals("da-DA")) {
			}

			String url = ud.loginWebUrl + "ForgotPassword.aspx?genomeId="
					+ ud.gameGenomeId
					+ "&nextUrl=http://uplay.ubi.com/?p=login&ShowLogo=false&"
					+ "lang=" + ud.deviceLanguage + "&country="
					+ ud.deviceCountry;

			Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
			intent.putExtra("actionState", "LOAD_WEBVIEW");
			intent.putExtra("args0", url);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Existing users log in with the email from mData, and new users with the typed one. An empty
	 * email or password, or no network, shows alertError and sends no request.
	 */
	private void uplayLogin() {
		final UplayData uplayData = UplayData.INSTANCE;
		final SharedPreferences preferences = getActivity()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userEmail = (mData.isUplayUser) ? mData.getEmail()
				: mTxtUsername.getText().toString();
		final String password = mTxtPassword.getText().toString();
		if (userEmail == null || userEmail.length() == 0 || password == null
				|| password.length() == 0
				|| SharedMethods.isReachable(getActivity()) == false) {
			alertError();
		} else {
			// The callback's alerts are shown on getCurrentActivity, so it has to point at this
			// activity before the request goes out.
			uplayData.setCurrentActivity(getActivity());
			authentication = new AuthenticationService();
			authentication.setCallback(new AuthenticationServiceResponse() {
				@Override
				public void onTaskComplete(String response,
						Map<String, Object> result) {
					if (response.equals("AUTHENTICATION_VALID")) {
						// The three values must be present in result; they are stored with the
						// user's name, email and encrypted password under fixed keys in "UPLAY".
						String authToken = result.get("userToken").toString();
						String authTokenByte = result.get("userTokenByte")
								.toString();
						String authGUID = result.get("AccountId").toString();

						// internal data users
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("userName", mData.getUplayUserName());
						edit.putString("userEmail", mData.isUplayUser ? mData
								.getEmail() : mTxtUsername.getText().toString());
						edit.putString("password", SharedMethods.encryptPassword(password));
						edit.putString("userToken", authToken);
						edit.putString("userTokenByte", authTokenByte);
						edit.putString("userGUID", authGUID);
						edit.commit();

						FriendsService friendsService = new FriendsService();
						friendsService.setCallback(LinkFragment.this);
						// Falls back to an empty string when no external token has been stored.
						String sharedUserToken = preferences.getString(
								"externalUserTokenByte", "");
						friendsService.linkAccount(sharedUserToken,
								authTokenByte);
						// The broadcast goes out at once, before linkAccount answers in
						// onTaskComplete.
						uplayAuthenticationSuccess();
					} else if (response.equals("WELCOME_USER_FIRST")
							|| response.equals("WELCOME_USER_COMPLETED")) {
						// With |=, a FIRST response sets the flag, and a later COMPLETED never
						// clears it.
						uplayData.isWelcome |= response
								.equals("WELCOME_USER_FIRST");
						InGameSharedMethods
								.submitSavedActionCompleted(new InGameSharedMethods.InGameResponse() {
									@Override
									public void onResult(Object result) {
										if (result instanceof String) {
											if (((String) result)
													.equals("ACTION_SUBMITTED")) {
												InGameSharedMethods
														.saveActionsInfo();
												InGameSharedMethods
														.getUserRewards();
											}
										}
										progressDismiss();
										Intent intent = new Intent();
										getActivity().setResult(311, intent);
										getActivity().finish();
									}
								});

					} else if (response
							.equals("AUTHENTICATION_INVALID_CREDENTIAL")
							|| response.equals("AUTHENTICATION_FAILED")) {
						progressDismiss();
						SharedMethods.showAlertError(uplayData
								.getCurrentActivity(), getString(R.string.Title_Error),
								getString(R.string.ip_WrongCredentialsErrorMessage),
								false);
					} else if (response.equals("WELCOME_USER_FAILED")) {
						progressDismiss();
						SharedMethods.showAlertError(uplayData
								.getCurrentActivity(), getString(R.string.Title_Error),
								getString(R.string.ip_LoginErrorMessage),
								false);
					} else {
						// Any response not matched above, unknown ones included, ends in
						// alertError.
						alertError();
					}
				}
			});

			// The dialog from onCreateView is reused, and a new one is built only when it is
			// missing.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.incrementProgressBy(0);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(getString(R.string.ip_Loading));
			}
			mProgressDialog.show();
			// Sent last, once the callback and spinner are in place, so every response can dismiss
			// the spinner.
			authentication.login(userEmail, password);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With id 0, an existing loader is reused, for example after a configuration change.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This covers fragments built with the data constructor and those Android recreates.
		if (getArguments() != null)
			mData = (LinkData) getArguments().getSerializable("fbObject");
	}

	@Override
	public Loader<LinkData> onCreateLoader(int id, Bundle args) {
		// This relies on onCreateView, which runs before onActivityCreated, having created
		// mProgressDialog.
		mProgressDialog.show();
		return new LinkLoader(getActivity(), mData);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_link, container,
				false);

		TextView textTitle = (TextView) rootView.findViewById(R.id.link_title);
		textTitle.setText(getString(R.string.ip_Welcome) + " "
				+ mData.getFullName());

		mTxtUsername = (EditText) rootView.findViewById(R.id.link_email);
		mTxtPassword = (EditText) rootView.findViewById(R.id.link_password);
		// Pressing Enter starts uplayLogin whatever isUplayUser is. Returning false lets the field
		// handle the key as well.
		mTxtPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						uplayLogin();
						break;
					default:
						break;
					}
				}
				return false;
			}
		});

		Button button = (Button) rootView.findViewById(R.id.link_go);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Existing users log in here, while new users go to the LOAD_LINKNEW screen with
				// mData.
				if (mData.isUplayUser) {
					uplayLogin();
				}
				else {
					Intent intent = new Intent(getActivity(),
							UplayGeneralActivity.class);
					intent.putExtra("actionState", "LOAD_LINKNEW");
					intent.putExtra("fbObject", mData);
					intent.putExtra("args0", "http://www.uplay.com");
					startActivityForResult(intent, 0);
				}
			}
		});

		Button buttonForgotten = (Button) rootView
				.findViewById(R.id.link_forgotten);
		buttonForgotten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uplayForgotPassword();
			}
		});

		// Built anew each time the view is created, so it belongs to the current activity.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.incrementProgressBy(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.ip_Loading));

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<LinkData> loader) {
	}

	@Override
	public void onLoadFinished(Loader<LinkData> loader, LinkData data) {
		// The data argument is ignored, because loadView reads the shared mData.
		progressDismiss();
		loadView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTaskComplete(String response, Object result) {
		progressDismiss();
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"UPLAY", Context.MODE_PRIVATE);
		UplayData uplayData = UplayData.INSTANCE;
		if (response.equals("VALID")) {
			String authGUID = preferences.getString("userGUID", "");
			String authToken = preferences.getString("userToken", "");
			authentication.welcomeUser(authGUID, authToken);
			if (uplayData.uplayModule != null
					&& uplayData.uplayModule.equals("UplayModuleLogin")) {
				InGameSharedMethods.showLoginOverlay();
			}
			mData.isLinked = true;
		} else {
			alertError();
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app registered for that action
	 * get it.
	 */
	public void uplayAuthenticationSuccess() {
		UplayData uplayData = UplayData.INSTANCE;
		Intent i = new Intent("UplayAuthenticationSuccess");
		LocalBroadcastManager.getInstance(uplayData.getContext()).sendBroadcast(
				i);
	}

}
