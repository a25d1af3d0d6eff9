package com.samsung.sso_sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Drives sign-in through the com.osp.app.signin package. Replies come through the host activity,
 * which must forward onActivityResult here. The broadcast path returns nothing to this class.
 */
public class SamsungSSO {
	private final String TAG = this.getClass().getSimpleName();

	// Set these from the constructor.
	private final String mClientId;
	private final String mClientSecret;
	private final String mPackageName;
	protected final SamsungSSOListener mListener;

	/**
	 * These request codes tell the results in onActivityResult apart. They must not clash with
	 * codes the host activity uses itself.
	 */
	private static final int REQUEST_CODE_DISCLAIMER = 100;
	private static final int REQUEST_CODE_SIGNEDUP = 13;
	private static final int REQUEST_CODE_ACCESSTOKEN = 200;
	/**
	 * Result code treated as failure. It equals Activity.RESULT_FIRST_USER.
	 */
	private static final int RESULT_FAILED = 1;

	// These should be set by Samsung when they reply with Access Tokens.
	private String expiredAccessToken;
	private String samsungAccessToken;
	private String samsungApiServerURL;
	private String samsungAuthServerUrl;
	private String samsungUserID;

	private Activity mActivity;

	public SamsungSSO(SamsungSSOBuilder builder) {
		super();
		mActivity = builder.getActivity();
		mClientId = builder.getClientId();
		mClientSecret = builder.getClientSecret();
		mPackageName = builder.getPackageName();
		mListener = builder.getListener();

	}

	/**
	 * Keeps the token for later requests. It then asks for a token when an account exists, or
	 * starts sign-up when none does.
	 */
	private void SamsungAccountSSO(String expiredAccessToken) {
		Log.i(TAG, "Samsung SSO; expiredAccessToken was: "
				+ expiredAccessToken);

		this.expiredAccessToken = expiredAccessToken;

		if (hasSamsungAccount()) {
			requestAccessToken();
		} else {
			signUpSamsung();
		}

	}

	private void SamsungSSOForThirdParty(Context c) {
		SamsungSSOForThirdPartyWithExpiredAccessToken(c);
	}

	/**
	 * Path for sign-in package versions below 150200. The token is requested by broadcast, and no
	 * reply is handled in this class.
	 */
	private void SamsungSSOForThirdPartyWithExpiredAccessToken(Context context) {
		Log.d(TAG, "SamsungSSOFor Broadcast");
		String mAdditionals[] = { "user_id", "server_url", "api_server_url",
				"auth_server_url", "cc", "device_physical_address_text" };

		Intent accessTokenIntent = new Intent(
				"com.msc.action.ACCESSTOKEN_V02_REQUEST");
		accessTokenIntent.setPackage("com.osp.app.signin");
		accessTokenIntent.putExtra("client_id", mClientId);
		accessTokenIntent.putExtra("client_secret", mClientSecret);
		accessTokenIntent.putExtra("mypackage", context.getPackageName());
		accessTokenIntent.putExtra("OSP_VER", "OSP_02");
		accessTokenIntent.putExtra("MODE", "BACKGROUND");
		// An empty string counts as no expired token. loginSamsung() with no argument passes one.
		if (expiredAccessToken != null && !expiredAccessToken.isEmpty()) {
			accessTokenIntent.putExtra("expired_access_token",
					expiredAccessToken);
		}
		accessTokenIntent.putExtra("additional", mAdditionals);
		context.sendBroadcast(accessTokenIntent);
	}

	private void SamsungSSOForThirdPartyWithExpiredAccessToken_Activity(
			Context context) {
		String mAdditionals[] = { "user_id", "server_url", "api_server_url",
				"auth_server_url", "cc", "device_physical_address_text" };

		Intent accessTokenIntent = new Intent(
				"com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
		accessTokenIntent.setPackage("com.osp.app.signin");

		// When no activity handles the action, nothing starts and the listener is told of the failure.
		List<ResolveInfo> resInfo = mActivity.getPackageManager()
				.queryIntentActivities(accessTokenIntent, 0);
		if (resInfo.size() == 0) {
			Log.d(TAG, "Intent not found.");
			mListener.onFailedLogin("Intent not found.");
		} else {
			accessTokenIntent.putExtra("client_id", mClientId);
			accessTokenIntent.putExtra("client_secret", mClientSecret);
			accessTokenIntent.putExtra("additional", mAdditionals);
			accessTokenIntent.putExtra("progress_theme", "invisible");
			if (expiredAccessToken != null && !expiredAccessToken.isEmpty()) {
				accessTokenIntent.putExtra("expired_access_token",
						expiredAccessToken);
			}
			Log.d(TAG, "Starting Activity for Result: ");
			mActivity.startActivityForResult(accessTokenIntent,
					REQUEST_CODE_ACCESSTOKEN);
		}
	}

	private void SamsungSSOForThirdParty_Activity(Context c) {
		SamsungSSOForThirdPartyWithExpiredAccessToken_Activity(c);
	}

	private Account[] getAccounts() {
		return AccountManager.get(mActivity).getAccountsByType(
				"com.osp.app.signin");
	}

	/**
	 * Helper method to determine if this is a samsung device.
	 */
	public boolean canDoSSO() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Tells us if the current user has an active samsung account and can be
	 * logged in.
	 * 
	 * This would be used as a check before a user starts an SSO action.
	 */
	public boolean hasSamsungAccount() {
		return getAccounts().length > 0;
	}

	/**
	 * Kicks off the SSO for the Samsung Account.
	 * 
	 * see the SamsungSSOListener
	 */
	public void loginSamsung() {
		// An empty token means no expired token is sent.
		loginSamsung("");
	}

	/**
	 * Kicks off the SSO for the Samsung Account.
	 * 
	 * set listener, when this is finished. (SamsungSSOListener)
	 */
	public void loginSamsung(String expiredAccessToken) {
		// Checks only the manufacturer. The sign-in package may still be missing.
		if (canDoSSO()) {
			SamsungAccountSSO(expiredAccessToken);
		} else {
			Log.d(TAG, "Not a Samsung device");
			mListener.onFailedLogin("Not a samsung Device");
		}
	}

	/** when the samsung sso api returns the access key we need to let it save */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are ignored. Any exception while reading a result is
		// logged and swallowed, so the listener may not be called.
		try {
			Log.d(TAG, "Activity Result: ResultCode: " + resultCode);
			Log.d(TAG, "Activity Result: RequestCode: " + requestCode);

			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				// After sign-up or the disclaimer, only a result that carries data starts the
				// token request.
				case REQUEST_CODE_DISCLAIMER:
				case REQUEST_CODE_SIGNEDUP:
					if (data != null) {
						requestAccessToken();
					}

					break;
				case REQUEST_CODE_ACCESSTOKEN:
					if (data == null) {
						mListener.onFailedLogin("No access token returned");
						break;
					}
					// These values stay in fields. Only the access token reaches the listener.
					samsungAccessToken = data.getStringExtra("access_token");
					samsungApiServerURL = data.getStringExtra("api_server_url");
					samsungAuthServerUrl = data
							.getStringExtra("auth_server_url");
					samsungUserID = data.getStringExtra("user_id");
					
					mListener.onSuccessfulLogin(samsungAccessToken);
					break;

				}
			} else if (resultCode == RESULT_FAILED) {
				// Only RESULT_FAILED reports failure. A RESULT_CANCELED result reaches the
				// listener neither way.
				String error_message = data == null ? null : data.getStringExtra("error_message");
				mListener.onFailedLogin(error_message);
			}
		} catch (Exception e) {
			Log.wtf(TAG, "Couldn't read result: " + e);
		}

	}

	/**
	 * Called after signed in to samsung.
	 */
	public void requestAccessToken() {
		// Throws when no account exists, so call hasSamsungAccount or sign up first.
		if (!this.hasSamsungAccount()) {
			throw new RuntimeException(
					"Cannot Call requestAccessToken if there are no samsung Accounts");
		}

		try {
			// Versions from 150200 up use the activity interface, which replies through
			// onActivityResult. Older versions get the broadcast.
			if (SamsungUtils.supportsActivityInterface(mActivity)) {
				Log.d(TAG, "Activity Interface Supported");
				SamsungSSOForThirdParty_Activity(mActivity);
			} else {
				Log.d(TAG, "Activity Interface NOT Supported");
				SamsungSSOForThirdParty(mActivity);
			}
		} catch (Exception e) {
			Log.w(TAG, "Error with Samsung account intent: " + e);
		}

	}

	/**
	 * Called after signed in to samsung.
	 * 
	 * @param expiredAccessToken
	 * 
	 */
	public void requestAccessToken(String expiredAccessToken) {
		// The token stays stored, so later requests started from onActivityResult send it too.
		this.expiredAccessToken = expiredAccessToken;
		this.requestAccessToken();
	}

	/**
	 * Forces the user to setup (or log in) to a Samsung account.
	 * 
	 * You must wait for the Listener to be called to know when they actually
	 * logged into the Samsung account.
	 * 
	 */
	public void signUpSamsung() {
		signUpSamsung(false);
	}

	/**
	 * Forces the user to setup (or log in) to a Samsung account.
	 * 
	 * You must wait for the Listener to be called to know when they actually
	 * logged into the Samsung account.
	 * 
	 * @param force
	 *            when true forces the sign in, otherwise expects that there is
	 *            no samsung account associated with this device
	 */
	public void signUpSamsung(boolean force) {
		// Without force, an existing account is an error, which keeps the user from a second
		// sign-in prompt.
		if (!force && hasSamsungAccount()) {
			throw new RuntimeException(
					"User already has a samsung account on the device. "
							+ "Are you sure you want to sign up/in again? "
							+ "if so pass true to signUpSamsung");
		}

		Log.d(TAG, "Prompting user to sign up/in");
		try {
			Intent samsungSignInIntent = new Intent(
					"com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
			samsungSignInIntent.setPackage("com.osp.app.signin");
			samsungSignInIntent.putExtra("client_id", mClientId);
			samsungSignInIntent.putExtra("client_secret", mClientSecret);
			samsungSignInIntent.putExtra("mypackage", mPackageName);
			samsungSignInIntent.putExtra("OSP_VER", "OSP_02");
			samsungSignInIntent.putExtra("MODE", "ADD_ACCOUNT");
			mActivity.startActivityForResult(samsungSignInIntent,
					REQUEST_CODE_SIGNEDUP);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			mListener.onFailedLogin(e.getMessage());
		}
	}

}
