package com.seldato.client.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.LogUplay;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.util.Map;

public class UplayLoginActivity extends SherlockFragmentActivity implements View.OnClickListener
{
	private String mPassword;
	private String mEmail;
	ProgressDialog progressDialog;
	boolean mIsStartLogin;
	boolean mIsLoginButtonSwaps;
	Session fbSession;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setIcon(R.drawable.t0_uplay_logo_image);
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.module_view);
		UplayData.INSTANCE.setCurrentActivity(this);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			UplayLoginFragment uplayLoginFragment = new UplayLoginFragment();
			fm.beginTransaction().add(R.id.fragment_container, uplayLoginFragment, "tagLogin").commit();
		} else {
			disableLoadingBG();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		progressDialog.setMessage(getString(R.string.ip_Loading));
	}

	/**
	 * Retrieves the login fragment and attaches the login button listener to it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			UplayLoginFragment login = (UplayLoginFragment) fm.findFragmentByTag("tagLogin");
			if (login != null) {
				setLoginClickListener(login);
			}
		}
	}

	public void setLoginClickListener(final UplayLoginFragment login)
	{
		if (login != null) {
			View v = login.getView();
			if (v != null) {
				Button button = (Button) v.findViewById(R.id.loginBtn);
				if (button != null) {
					button.setOnClickListener(this);
				}
			}
		}
	}

	/**
	 * Hide soft keyboard on onClick, then take the clicked button's route: Facebook, create account or login
	 */
	@Override
	public void onClick(View v)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		if ("fbLoginBtnTag".equals(v.getTag())) {
			onFbConnectButtonPressed(v);
		} else if ("createAccountTag".equals(v.getTag())) {
			Intent createAccountIntent = new Intent(this, UplayGeneralActivity.class);
			createAccountIntent.putExtra("actionState", "LOAD_CREATE_ACCOUNT");
			startActivityForResult(createAccountIntent, 0);
		} else {
			startLoginMethod(v);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		String closeString = getString(R.string.ip_CloseButton);
		MenuItem item = menu.add(closeString);
		item.setIcon(R.drawable.t0_close_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		Intent resultIntent = new Intent();
		setResult(122, resultIntent);
		finish();
		return super.onOptionsItemSelected(item);
	}

	public void onOpeningForgotPasswordWebView(View view)
	{
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setLocale();

		String tag = (String) view.getTag();
		boolean isReachable = SharedMethods.isReachable(this);
		if (isReachable) {
			String url = "";
			if (tag.equals("forgetPasswordTag")) {
				if (uplayData.deviceLocale.equals("da-DA")) {
				}
				url = uplayData.loginWebUrl + "ForgotPassword.aspx?genomeId=" + uplayData.gameGenomeId + "&nextUrl=http://uplay.ubi.com/?p=login&ShowLogo=false&lang=" + uplayData.deviceLanguage + "&country=" + uplayData.deviceCountry;
				LogUplay.w("url at", url);

				Intent uplayWebViewIntent = new Intent(UplayLoginActivity.this, UplayGeneralActivity.class);
				uplayWebViewIntent.putExtra("actionState", "LOAD_WEBVIEW");
				uplayWebViewIntent.putExtra("args0", url);
				startActivityForResult(uplayWebViewIntent, 0);

			}
		} else {
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
		}
	}

	public void startLoginMethod(View v)
	{
		EditText userNameEdit = (EditText) findViewById(R.id.usernameTxt);
		EditText passwordEdit = (EditText) findViewById(R.id.passwordTxt);
		mEmail = userNameEdit.getText().toString();
		mPassword = passwordEdit.getText().toString();
		boolean isReachable = SharedMethods.isReachable(this);
		if (!isReachable) {
			progressDialog.dismiss();
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
		} else if (!mIsStartLogin) {
			displayLoader();
			mIsStartLogin = true;
			if (isLoginValid(mEmail, mPassword)) {
				AuthenticationService authService = new AuthenticationService();
				authService.setCallback(new AuthenticationServiceResponse() {
					@Override
					public void onTaskComplete(String serviceResponse, Map<String, Object> data)
					{
						postLogin(serviceResponse, data);
						mIsStartLogin = false;
					}

				});
				LogUplay.w("AuthenticationserviceScr : login", mEmail);
				authService.login(mEmail, mPassword);
			} else {

				progressDialog.dismiss();
				mIsStartLogin = false;
			}

		}
	}

	public void onFbConnectButtonPressed(View fbLoginButton)
	{
		boolean isReachable = SharedMethods.isReachable(this);
		if (isReachable) {
			Intent resultIntent = new Intent();
			setResult(344, resultIntent);
			this.finish();
		} else {
			progressDialog.dismiss();
			displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
		}
	}

	public void postLogin(String authenticationServiceResponse, Map<String, Object> data)
	{
		UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences pref = getSharedPreferences("UPLAY", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		AuthenticationService authService = new AuthenticationService();
		authService.setCallback(new AuthenticationServiceResponse() {
			@Override
			public void onTaskComplete(String serviceResponse, Map<String, Object> data)
			{
				postLogin(serviceResponse, data);
			}
		});
		if (authenticationServiceResponse.equals("AUTHENTICATION_VALID")) {

			editor.putString("userEmail", mEmail);
			editor.putString("userName", (String) data.get("AccountName"));
			editor.putString("password", SharedMethods.encryptPassword(mPassword));
			editor.putString("nameOnPlatform", (String) data.get("nameOnPlatform"));
			editor.putString("userGUID", (String) data.get("AccountId"));
			editor.putString("userTokenByte", (String) data.get("userTokenByte"));
			editor.putString("userToken", (String) data.get("userToken"));
			editor.putString("Ticket", (String) data.get("Ticket"));
			editor.putString("SessionId", (String) data.get("sessionId"));
			editor.commit();
			SharedPreferences uplayPrefs = getSharedPreferences("UPLAY", MODE_PRIVATE);
			LogUplay.w("uplayLogin", uplayPrefs.getString("userName", ""));

			uplayAuthenticationSuccess();

			authService.welcomeUser(uplayPrefs.getString("userGUID", ""), uplayPrefs.getString("userToken", ""));

		} else if (authenticationServiceResponse.equals("WELCOME_USER_FIRST") || authenticationServiceResponse.equals("WELCOME_USER_COMPLETED")) {
			uplayData.isWelcome |= authenticationServiceResponse.equals("WELCOME_USER_FIRST");
			InGameSharedMethods.saveActionsInfo();
			InGameSharedMethods.getUserRewards(null);
			InGameSharedMethods.submitSavedActionCompleted();

			disableLoadingBG();
			if (uplayData.uplayModule.equals("UplayModuleLogin")) {
				if (uplayData.isWelcome && !uplayData.isActivityFinishing()) {
					LogUplay.d("AuthenticationserviceScr : weclome", "Success");

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(uplayData.getCurrentActivity());
					alertDialog.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dismissLogin();
							InGameSharedMethods.showLoginOverlay();
						}
					});
					alertDialog.setMessage(R.string.ip_WelcomeToUplayMessage).setTitle(R.string.Linkaccount_Action0_desc);
					alertDialog.create().show();
				} else {
					dismissLogin();
					InGameSharedMethods.showLoginOverlay();
				}

			} else {
				dismissLogin();
			}
		} else if (authenticationServiceResponse.equals("WELCOME_USER_FAILED")) {
			LogUplay.d("AuthenticationserviceScr : weclome", "Failed");
			disableLoadingBG();
			SharedMethods.showAlertError(this, getString(R.string.Title_Error), getString(R.string.ip_LoginErrorMessage), true);

		} else if (authenticationServiceResponse.equals("TOKEN_VALID")) {
			LogUplay.d("AuthenticationserviceScr : token valid", "TOKEN_VALID");
			editor.putString("userTokenByte", data.get("userTokenByte").toString());
			editor.putString("userToken", data.get("userToken").toString());
			editor.commit();

			SharedPreferences uplayPrefs = getSharedPreferences("UPLAY", MODE_PRIVATE);
			authService.welcomeUser(uplayPrefs.getString("userGUID", ""), uplayPrefs.getString("userToken", ""));
		} else {
			LogUplay.e("AuthenticationserviceScr : error", authenticationServiceResponse);
			uplayAuthenticationFailure();
			disableLoadingBG();
			SharedMethods.showAlertError(this, getString(R.string.Title_Error), getString(R.string.ip_WrongCredentialsErrorMessage), false);

		}
	}

	public void dismissLogin()
	{

		Intent resultIntent = new Intent();
		setResult(311, resultIntent);
		this.finish();
	}

	/**
	 * Displays an alert dialog.
	 * 
	 * @param title
	 *        - The alert title.
	 * @param message
	 *        - The alert message.
	 */
	public void displayAlert(String title, String message)
	{
		SharedMethods.showAlertError(this, title, message, false);

	}

	/**
	 * Method responsible with loader visibility.
	 */
	public void displayLoader()
	{
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	/**
	 * Method responsible for loader dismiss.
	 */
	public void dismissLoader()
	{
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Method responsible for enabling login view background
	 */
	private void enableLoadingBG()
	{
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			UplayLoginFragment uplayLoginFragment = (UplayLoginFragment) fm.findFragmentByTag("tagLogin");
			if (uplayLoginFragment != null) {
				uplayLoginFragment.enableLoadingBG();
			}
		}
	}

	/**
	 * Method responsible for disabling login view background
	 */
	private void disableLoadingBG()
	{
		dismissLoader();
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			UplayLoginFragment uplayLoginFragment = (UplayLoginFragment) fm.findFragmentByTag("tagLogin");
			if (uplayLoginFragment != null) {
				uplayLoginFragment.disableLoadingBG();
			}
		}

	}

	public boolean isLoginValid(String userName, String password)
	{
		boolean isValid = true;
		String title = "";
		String message = "";

		if (userName == null || userName.length() == 0) {
			LogUplay.e("Authentication", "Credentials error : username");

			title = getString(R.string.Title_Error);
			message = getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_FieldIsEmptyMessage);
			isValid = false;
		} else if (password == null || password.length() == 0) {
			title = getString(R.string.Title_Error);
			message = getString(R.string.ip_LoginPassword) + " " + getString(R.string.ip_FieldIsEmptyMessage);
			isValid = false;
		} else if (password.length() < 6) {
			title = getString(R.string.Title_Error);
			message = getString(R.string.ip_LoginPassword) + " " + getString(R.string.ip_PasswordWrongFormatMessage);
			isValid = false;
		} else if (Utils.isValidEmail(userName) == false) {
			title = getString(R.string.Title_Error);
			message = getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_EmailWrongFormatMessage);
			isValid = false;
		}
		if (!isValid) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					mIsStartLogin = false;
				}
			});
			alertDialog.setMessage(message).setTitle(title);
			alertDialog.create().show();
		}
		return isValid;
	}

	/**
	 * Sends a broadcast message with details regarding success authentication
	 */
	public void uplayAuthenticationSuccess()
	{
		Intent broadcastDataIntent = new Intent("UplayAuthenticationSuccess");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastDataIntent);
	}

	/**
	 * Sends a broadcast message with details regarding unsuccessful authentication
	 */
	public void uplayAuthenticationFailure()
	{
		Intent broadcastDataIntent = new Intent("UplayAuthenticationFailure");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastDataIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setCurrentActivity(this);
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 122) {
			setResult(resultCode, new Intent());
			this.finish();
		} else {
			if (resultCode == 311 || resultCode == 322 || resultCode == 666) {
				setResult(resultCode, new Intent());
				this.finish();
			} else {
				disableLoadingBG();
			}
		}
	}

}
