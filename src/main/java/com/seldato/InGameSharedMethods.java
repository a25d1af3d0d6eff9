package com.seldato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.seldato.client.linkFB.LinkData;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.AuthenticationService;
import com.seldato.services.FriendsService;
import com.seldato.services.WinService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.FriendsServiceResponse;
import com.seldato.services.responses.WinServiceResponse;
import com.seldato.tools.BitmapLoader;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InGameSharedMethods {

	/**
	 * Holds the Session returned by openActiveSession; the me-request callback in onStartFbLogin
	 * reads its access token from here.
	 */
	private static Session fbSession = null;
	/**
	 * Facebook profile built in onStartFbLogin; postLoginExternal reads it later to open the
	 * account-link screen, so it outlives the call that filled it.
	 */
	private static LinkData fbData;

	/**
	 * The result type depends on the caller: String status codes for login and action submission,
	 * a JSONObject (or "") for rewards, a String URL for secure reward links and a list of maps
	 * for friends.
	 */
	public interface InGameResponse {
		public void onResult(Object result);
	}

	/**
	 * Stored by the constructor only; every other member is static and takes its context from
	 * UplayData or an Activity argument instead.
	 */
	private Context mContext = null;

	public InGameSharedMethods(Context context) {
		mContext = context;
	}

	/**
	 * Chooses a login route from what is saved: email plus password goes to
	 * AuthenticationService.login, a saved Facebook token goes to onStartFbLogin, and with neither
	 * the login screen is opened and the callback is never called.
	 */
	public static void autoLogin(final InGameResponse callback) {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		final String userEmail = sharedpreferences.getString("userEmail", "");
		// The stored password is kept in encrypted form and decrypted here before use; an empty
		// stored value sends the flow to the Facebook or login-screen branch.
		final String password = SharedMethods.decryptPassword(sharedpreferences.getString("password", ""));
		final String fbAccessToken = sharedpreferences.getString(
				"fbAccessToken", "");
		if (userEmail != null && password != null && userEmail.length() > 0
				&& password.length() > 0) {
			final AuthenticationService authenticationService = new AuthenticationService();
			authenticationService
					.setCallback(new AuthenticationServiceResponse() {

						@Override
						public void onTaskComplete(
								final String authentication_response,
								Map<String, Object> results) {
							LogUplay.w("autoLogin", "completed");
							// First stage: the credentials were accepted, so the account fields
							// from results are saved before welcomeUser is asked, because the
							// welcome call reads userGUID and userToken back from preferences.
							if (authentication_response
									.equals("AUTHENTICATION_VALID")) {
								SharedPreferences sharedpreferences = uplayData
										.getContext()
										.getSharedPreferences(
												"UPLAY",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedpreferences
										.edit();
								editor.putString("userEmail", userEmail);
								editor.putString("userName",
										(String) results.get("AccountName"));
								editor.putString("nameOnPlatform",
										(String) results.get("nameOnPlatform"));
								// The password is written back encrypted, matching the form that
								// the decryptPassword calls in this class expect to read.
								editor.putString("password", SharedMethods.encryptPassword(password));
								editor.putString("userGUID",
										(String) results.get("AccountId"));
								editor.putString("userTokenByte",
										(String) results.get("userTokenByte"));
								editor.putString("userToken",
										(String) results.get("userToken"));
								editor.putString("Ticket",
										(String) results.get("Ticket"));
								editor.putString("SessionId",
										(String) results.get("sessionId"));
								editor.commit();

								LogUplay.d("SeldaTo | autoLogin - : ",
										sharedpreferences
												.getString("userName", ""));
								// The same authenticationService object, carrying this same
								// callback, makes the welcome call, so its WELCOME_USER_* reply is
								// handled by the branches below.
								authenticationService.welcomeUser(
										sharedpreferences.getString("userGUID",
												""), sharedpreferences
												.getString("userToken", ""));
								// Returns without setting the idle state or telling the caller,
								// because the login is not finished until the welcome reply
								// arrives.
								return;
							} else if (authentication_response
									.equals("WELCOME_USER_FIRST")
									|| authentication_response
											.equals("WELCOME_USER_COMPLETED")) {
								// isWelcome only ever turns true here; a later
								// WELCOME_USER_COMPLETED does not clear a first-time flag set
								// earlier in the same session.
								uplayData.isWelcome = uplayData.isWelcome
										|| authentication_response
												.equals("WELCOME_USER_FIRST");
								// These run only after the welcome step, since each reads userGUID
								// and userToken, which the first stage has just stored.
								InGameSharedMethods.submitSavedActionCompleted();
								InGameSharedMethods.saveActionsInfo(); // get
																		// actions
								InGameSharedMethods.getUserRewards();

								InGameSharedMethods.showLoginOverlay();

								Intent authIntent = new Intent(
										"UplayAuthenticationSuccess");
								LocalBroadcastManager.getInstance(
										uplayData.getContext())
										.sendBroadcast(authIntent);
							} else if (authentication_response
									.equals("WELCOME_USER_FAILED")) {
								LogUplay.e("SeldaTo | Welcome response",
										"Failed");
								SharedMethods.showAlertError(uplayData
										.getContext(), uplayData.getContext()
										.getString(R.string.Title_Error),
										uplayData
												.getContext()
												.getString(
														R.string.ip_LoginErrorMessage),
										false);
							}

							// Reached for the welcome replies and for any other response, such as
							// AUTHENTICATION_FAILED; in each case the login is over and the caller
							// gets the raw response string.
							uplayData.currentAction = "UplayIdle";
							if (callback != null) {
								callback.onResult(authentication_response);
							}

						}
					});
			authenticationService.login(userEmail, password);

		} else if (fbAccessToken != null && fbAccessToken.length() > 0) {
			onStartFbLogin(callback);
		} else {

			// No credentials at all: the state is reset before the login activity starts, so that
			// a later startLoginMethods call is not blocked by "UplayLogin".
			uplayData.currentAction = "UplayIdle";
			Intent loginIntent = new Intent(uplayData.getContext(),
					UplayLoginActivity.class);
			uplayData.getContext().startActivity(loginIntent);

		}
	}

	public static void setContext(final Context context) {
		UplayData.INSTANCE.setContext(context);
	}

	/**
	 * Argument order differs from init: the game's pCode, gCode, secret and id are passed on as
	 * id, secret, pCode, gCode.
	 */
	public static void setGameAppDelegate(Context myContext, String pCode,
			String gCode, String gClientSecret, String gClientId) {
		UplayData.INSTANCE.init(myContext, gClientId, gClientSecret, pCode,
				gCode);
	}

	/**
	 * Same as the overload above, with the dev flag passed through to init as its last argument.
	 */
	public static void setGameAppDelegate(Context myContext, String pCode,
			String gCode, String gClientSecret, String gClientId, boolean dev) {

		UplayData.INSTANCE.init(myContext, gClientId, gClientSecret, pCode,
				gCode, dev);

	}

	/**
	 * Mirrors the branch choice at the start of autoLogin, so true means autoLogin will try a
	 * network login instead of opening the login screen.
	 */
	public static boolean canAutoLogin() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		final String userEmail = sharedpreferences.getString("userEmail", "");
		final String password = SharedMethods.decryptPassword(sharedpreferences.getString("password", ""));
		final String fbAccessToken = sharedpreferences.getString(
				"fbAccessToken", "");
		if (userEmail != null && password != null && userEmail.length() > 0
				&& password.length() > 0) {
			return true;
		} else if (fbAccessToken != null && fbAccessToken.length() > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Requires a stored userToken first; then either a password with a userGUID, or a Facebook
	 * token, counts as logged in.
	 */
	public static boolean isLoggedIn() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String token = sharedpreferences.getString("userToken", "");
		if (token == null || token.length() == 0) {
			return false;
		}
		// The raw stored value is checked for non-emptiness only, so it is not decrypted here.
		String password = sharedpreferences.getString("password", "");
		String userGUID = sharedpreferences.getString("userGUID", "");
		String fbAccessToken = sharedpreferences.getString("fbAccessToken",
				"");
		if (password != null && userGUID != null && password.length() != 0
				&& userGUID.length() != 0) {
			return true;
		}
		return fbAccessToken != null && fbAccessToken.length() > 0;
	}

	// Only starts the asynchronous check; the result is logged, never returned
	public static boolean isTokenValid() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		LogUplay.w("isTokenValid", sharedpreferences.getString("userGUID", ""));
		AuthenticationService authenticationService = new AuthenticationService();
		authenticationService.setCallback(new AuthenticationServiceResponse() {

			@Override
			public void onTaskComplete(String authentication_response,
					Map<String, Object> results) {
				LogUplay.w("isTokenValid complete", authentication_response);
			}
		});
		// Sends the stored userTokenByte; the callback above only logs the reply.
		authenticationService.isTokenValid(sharedpreferences.getString(
				"userTokenByte", ""));
		return false;
	}

	@Deprecated
	public static boolean isUplayLoggedIn() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String username = sharedpreferences.getString("userName", "");
		String password = sharedpreferences.getString("password", "");
		String token = sharedpreferences.getString("userToken", "");

		return (username != null && password != null && token != null
				&& username.length() > 0 && password.length() > 0 && token
				.length() > 0);
	}

	/**
	 * Returns the email and the decrypted password in a new map each call; both are "" when
	 * nothing was saved.
	 */
	public static HashMap<String, String> getCredential() {
		final UplayData uplayData = UplayData.INSTANCE;
		HashMap<String, String> credential = new HashMap<String, String>();
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		credential.put("userEmail",
				sharedpreferences.getString("userEmail", ""));
		credential.put("password", SharedMethods.decryptPassword(sharedpreferences.getString("password", "")));
		return credential;
	}

	public static String getUserPassword() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String password = SharedMethods.decryptPassword(sharedpreferences.getString("password", ""));
		return password;
	}

	public static String getTicket() {
		final UplayData uplayData = UplayData.INSTANCE;

		Map<String, String> results = new HashMap<String, String>();
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String ticket = sharedpreferences.getString("Ticket", "");
		return ticket;
	}

	public static String getEmail() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String email = sharedpreferences.getString("userEmail", "");
		return email;
	}

	public static String getUsername() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userName = sharedpreferences.getString("userName", "");
		return userName;
	}

	public static String getUserGUID() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userGUID = sharedpreferences.getString("userGUID", "");
		return userGUID;
	}

	public static String getUserToken() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String userToken = sharedpreferences.getString("userToken", "");
		return userToken;
	}

	/**
	 * Returns "" when no Facebook token is stored, unlike getFacebookAccessToken, which returns
	 * null in that case.
	 */
	public static String getFbAccessToken() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String fbAccessToken = sharedpreferences.getString("fbAccessToken", "");

		return fbAccessToken;
	}

	public static String getNameOnPlatform() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String nameOnPlatform = sharedpreferences.getString("nameOnPlatform",
				"");
		return nameOnPlatform;
	}

	/**
	 * Does nothing when there is no current activity or it is finishing; otherwise the login
	 * screen starts with request code 0 so the result comes back to that activity.
	 */
	public static void loadLoginView() {
		final UplayData uplayData = UplayData.INSTANCE;
		final Activity currentActivity = uplayData.getCurrentActivity();

		if (currentActivity != null && !currentActivity.isFinishing()) {
			final Intent i = new Intent(uplayData.getContext(),
					UplayLoginActivity.class);
			currentActivity.startActivityForResult(i, 0);
		}
	}

	// Removes the locally saved action keys
	public static void clearAllActionKeys() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String savedUplayActionsDict = sharedpreferences.getString(
				"savedUplayActionsDict", null);

		SharedPreferences.Editor ed = sharedpreferences.edit();
		ed.remove("savedUplayActionsDict");
		ed.commit();
	}

	/**
	 * Queues the key and then tries to send the whole queue at once;
	 * startPassiveActionMethodsWithKey only queues it.
	 */
	public static void startActionMethodsWithKey(final String actionKey) {
		// save the actionKey
		InGameSharedMethods.saveActionKey(actionKey);
		// Submit the savedActions
		InGameSharedMethods.submitSavedActionCompleted();
	}

	/**
	 * The key waits in savedUplayActionsDict until something calls submitSavedActionCompleted, for
	 * example the welcome step of a later login.
	 */
	public static void startPassiveActionMethodsWithKey(final String actionKey) {
		// save the actionKey
		InGameSharedMethods.saveActionKey(actionKey);
	}

	/**
	 * Starts a login only when the network is reachable and no other login is running, and turns
	 * the autoLogin result into the success or failure broadcast.
	 */
	public static void startLoginMethods() {

		final UplayData uplayData = UplayData.INSTANCE;
		if (SharedMethods.isReachable(uplayData.getContext())) {
			// currentAction acts as a guard: it is "UplayLogin" while a login runs, so a second
			// call in that time does nothing until a path sets it back to "UplayIdle".
			if (uplayData.currentAction == null
					|| uplayData.currentAction.equals("UplayIdle")) {

				LogUplay.d("InGameSharedMethods: startLoginMethods",
						"Login begin");
				uplayData.setUplayModule("UplayModuleLogin");
				uplayData.currentAction = "UplayLogin";
				InGameSharedMethods.autoLogin(new InGameResponse() {

					@Override
					public void onResult(Object result) {
						// Each login path in this class calls back with a String, so toString
						// yields the response code itself.
						String response = result.toString();
						if (response.equals("AUTHENTICATION_VALID")
								|| response.equals("WELCOME_USER_FIRST")
								|| response.equals("WELCOME_USER_COMPLETED")) {
							Intent completeIntent = new Intent(
									"UplayAuthenticationSuccess");
							LocalBroadcastManager.getInstance(
									uplayData.getContext()).sendBroadcast(
									completeIntent);
						} else if (response.equals("AUTHENTICATION_FAILED")) {
							Intent completeIntent = new Intent(
									"UplayAuthenticationFailure");
							LocalBroadcastManager.getInstance(
									uplayData.getContext()).sendBroadcast(
									completeIntent);
							// Reachability is checked again because the failure may come from a
							// lost connection, which gets an error alert instead of the login
							// screen.
							if (!SharedMethods.isReachable(uplayData
									.getContext())) {
								SharedMethods
										.showAlertError(uplayData.getContext(),
												uplayData
														.getContext()
														.getString(
																R.string.Title_Error),
												uplayData
														.getContext()
														.getString(
																R.string.ip_NetworkErrorMessage),
												true);
							} else {
								LogUplay.d(
										"IngameSahredmethods startLoginMethods",
										"Login Failed");
								Intent loginIntent = new Intent(
										uplayData.getContext(),
										UplayLoginActivity.class);
								uplayData.getContext().startActivity(
										loginIntent);

							}
						}
					}
				});
			}
		} else {
			// Offline case: only an alert whose OK button does nothing; currentAction is left
			// unchanged and no broadcast is sent.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					uplayData.getContext());
			builder.setPositiveButton(R.string.Button_Ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					});
			builder.setMessage(R.string.ip_NetworkErrorMessage).setTitle(
					R.string.Title_Error);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Fire-and-forget form used by the login flow and startActionMethodsWithKey.
	 */
	public static void submitSavedActionCompleted() {
		InGameSharedMethods.submitSavedActionCompleted(null);
	}

	/**
	 * Reads the queued keys, sends them in one WinService call and answers ACTION_SUBMITTED or
	 * ACTION_NOT_SUBMITTED; with nothing queued it answers ACTION_NOT_SUBMITTED without a network
	 * call.
	 */
	public static void submitSavedActionCompleted(final InGameResponse callback) {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String savedUplayActionsDict = sharedpreferences.getString(
				"savedUplayActionsDict", null);

		if (savedUplayActionsDict != null) {

			JSONObject jObject;
			try {
				// The null test on the left can never be true here, since the enclosing if already
				// rules it out; the value is always parsed from the stored string.
				jObject = (savedUplayActionsDict == null) ? new JSONObject()
						: new JSONObject(savedUplayActionsDict);

				ArrayList<String> actionList = new ArrayList<String>();
				// The queue is written with JSONObject.accumulate, which stores the first key as a
				// plain string and turns the value into an array only from the second key on, so
				// both shapes must be read.
				if (jObject.get("ActionKeys") instanceof JSONArray) {
					JSONArray jsonArray = jObject.getJSONArray("ActionKeys");
					String[] array = new String[jsonArray.length()];

					for (int i = 0; i < array.length; i++) {
						array[i] = jsonArray.getString(i);
						actionList.add(array[i]);

					}
				} else {
					// Example: after one saveActionKey("A") the stored text is {"ActionKeys":"A"},
					// so actionList becomes [A]; after a second key "B" the array branch above
					// yields [A, B].
					String actionValue = jObject.getString("ActionKeys");
					actionList.add(actionValue);
				}
				LogUplay.d("submit actionList ", "- " + actionList);

				String userGUID = sharedpreferences
						.getString("userGUID", "");
				String token = sharedpreferences.getString("userToken", "");

				WinService winService = new WinService();
				winService.setgCode(uplayData.gCode);
				winService.setpCode(uplayData.pCode);
				winService
						.setWinServiceCallback(new WinServiceResponse() {

							@Override
							public void onWinDataReceived(String status,
									ArrayList<HashMap<String, Object>> actions) {
								// Only the status "Error" counts as failure; any other status
								// broadcasts UplaySavedActionsDidSubmit and reports
								// ACTION_SUBMITTED.
								if(status.equals ("Error")){
									if (callback != null)
										callback.onResult("ACTION_NOT_SUBMITTED");
									
								}else{

									final UplayData uplayData = UplayData.INSTANCE;
								Intent submittedActionIntent = new Intent(
										"UplaySavedActionsDidSubmit");
								LocalBroadcastManager.getInstance(
										uplayData.getContext()).sendBroadcast(
										submittedActionIntent);
								LogUplay.d("submitActionsCompleted","submitActionsCompleted -" + status + " " + actions );
								if (callback != null)
									callback.onResult("ACTION_SUBMITTED");
							}
							}
						});
				// Sends the logged-in user's GUID and userToken with the whole list; the queued
				// keys in preferences are left in place by this method.
				winService.submitActionsCompleted(userGUID, token, actionList,
						false);

			} catch (JSONException e) {
				LogUplay.e("JSON Parser", "Error parsing data " + e.toString());
				// A stored queue without an ActionKeys entry, or text that is not valid JSON, ends
				// here as ACTION_NOT_SUBMITTED.
				if (callback != null)
					callback.onResult("ACTION_NOT_SUBMITTED");
			}

		} else {
			if (callback != null)
				callback.onResult("ACTION_NOT_SUBMITTED");
		}

	}

	public void submitActionCompleted(String actionKey) {
	}

	/**
	 * Clears the cached Facebook token only when a Session is active and still open; otherwise
	 * nothing happens.
	 */
	public static void logoutFB() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			LogUplay.d("InGameSharedMethods : logoutFB",
					"Clearing and close token");
			session.closeAndClearTokenInformation();

		}
	}

	/**
	 * Wipes the player's state in memory, in the Facebook session, in WebView cookies, on the
	 * server and in preferences, then broadcasts UplayUserDidLogout.
	 */
	public static void forceUplayLogout() {

		final UplayData uplayData = UplayData.INSTANCE;
		uplayData.actions = null;
		uplayData.rewards = null;
		uplayData.isWelcome = false;
		logoutFB();

		// CookieSyncManager.createInstance runs before CookieManager is used, which older WebView
		// versions need before cookies can be removed.
		CookieSyncManager.createInstance(uplayData.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		AuthenticationService authenticationService = new AuthenticationService();
		// The token is read before the editor below removes it; moving this call after the commit
		// would send an empty token.
		authenticationService.logout(sharedpreferences.getString("userToken",
				""));

		// Removes the login, action and reward keys written by this class, including the queued
		// action keys and the Facebook and external tokens.
		SharedPreferences.Editor ed = sharedpreferences.edit();
		ed.remove("userID");
		ed.remove("userName");
		ed.remove("userEmail");
		ed.remove("nameOnPlatform");
		ed.remove("password");
		ed.remove("userGUID");
		ed.remove("userTokenByte");
		ed.remove("userToken");
		ed.remove("savedUplayActionsDict");
		ed.remove("UplayActionsDict");
		ed.remove("UplayRewardsDict");
		ed.remove("WELCOME_USER_FIRST");
		ed.remove("Ticket");

		ed.remove("fbAccessToken");
		ed.remove("externalUserToken");
		ed.remove("externalUserTokenByte");
		ed.commit();

		Intent logoutIntent = new Intent("UplayUserDidLogout");
		LocalBroadcastManager.getInstance(uplayData.getContext())
				.sendBroadcast(logoutIntent);

	}

	public static void getUserRewards() {
		InGameSharedMethods.getUserRewards(null);
	}

	/**
	 * Fetches the player's rewards, keeps the raw list in uplayData.rewards, and stores a reduced
	 * JSON copy under UplayRewardsDict for getSavedRewardsInfo.
	 */
	public static void getUserRewards(final InGameResponse callback) {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		WinService winService = new WinService();
		winService.setgCode(uplayData.gCode);
		winService.setpCode(uplayData.pCode);
		String GUID = sharedpreferences.getString("userGUID", "");
		String token = sharedpreferences.getString("userToken", "");
		winService.setWinServiceCallback(new WinServiceResponse() {

			@Override
			public void onWinDataReceived(String status,
					ArrayList<HashMap<String, Object>> userRewards) {
				// A null list ends the call with "" and leaves both the in-memory rewards and the
				// cached JSON unchanged.
				if (userRewards == null) {
					if (callback != null)
						callback.onResult("");
					return;
				}
				final UplayData uplayData = UplayData.INSTANCE;

				uplayData.rewards = userRewards;
				if (uplayData.rewards != null) {

					SharedPreferences sharedpreferences = uplayData.getContext()
							.getSharedPreferences("UPLAY",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sharedpreferences.edit();

					JSONObject jObject = new JSONObject();
					JSONObject jObjectReward;

					// Each reward becomes {RewardCode, Purchased, Url?}; a JSONException drops
					// only that reward, and the loop goes on with the next one.
					for (HashMap<String, Object> reward : userRewards) {
						jObjectReward = new JSONObject();
						try {
							jObjectReward.put("RewardCode", reward.get("Code")
									.toString());

							String rewardTypeName = reward.get("RewardTypeName")
									.toString();

							// Picks the first localized image whose Code is "iPhone"; the value is
							// not placed into the stored reward.
							String imageUrl = null;
							Iterator<?> images = ((ArrayList<?>) reward
									.get("ImagesLocalized")).iterator();
							Map<String, Object> image;
							while (images.hasNext()) {
								image = (Map<String, Object>) images.next();
								if (image.get("Code") != null
										&& ((String) image.get("Code"))
												.equals("iPhone")) {
									if (image.get("Url") != null)
										imageUrl = ((String) image.get("Url"))
												.toString();
									break;
								}
							}

							// Purchased stays "false" unless an entry in Platforms has a
							// PlatformCode equal to uplayData.pCode and a non-null Purchased
							// value.
							String puchased = "false";
							Iterator<?> platforms = ((ArrayList<?>) reward
									.get("Platforms")).iterator();
							Map<String, Object> platform;
							while (platforms.hasNext()) {
								platform = (Map<String, Object>) platforms.next();
								if (((String) platform.get("PlatformCode"))
										.equals(uplayData.pCode)) {
									if (platform.get("Purchased") != null)
										puchased = ((String) platform.get("Purchased"))
												.toString();
									else
										puchased = "false";
									break;
								}
							}

							// Localisation is taken the same way, from the DownloadSpecifications
							// entry for the game's pCode, defaulting to "false".
							String localisation = "false";
							Iterator<?> downloads = ((ArrayList<?>) reward
									.get("DownloadSpecifications")).iterator();
							Map<String, Object> download;
							while (downloads.hasNext()) {
								download = (Map<String, Object>) downloads.next();
								if (((String) download.get("PlatformCode"))
										.equals(uplayData.pCode)) {
									if (download.get("Localisation") != null)
										localisation = ((String) download
												.get("Localisation"))
												.toString();
									else
										localisation = "false";
									break;
								}
							}

							jObjectReward.put("Purchased", puchased);

							// Only purchased downloadable rewards get a Url, built by plain
							// concatenation: a rewardUrlString of "base/" with Localisation "en"
							// gives "base/en".
							if (rewardTypeName.equals("Downloadable")
									&& puchased.equals("true"))
								jObjectReward.put("Url",
										uplayData.rewardUrlString
												+ localisation);

							// accumulate gives a single reward as an object and several as an
							// array, which is why getSavedRewardsInfo accepts both shapes.
							jObject.accumulate("Rewards", jObjectReward);

						} catch (JSONException e) {
							LogUplay.e("JSON Parser",
									"Error parsing data " + e.toString());
						}
					}

					// With an empty list this stores {} with no Rewards entry, and
					// getSavedRewardsInfo then returns null.
					ed.putString("UplayRewardsDict", jObject.toString());

					ed.commit();

					if (callback != null)
						callback.onResult(jObject);
				}
			}
		});
		winService.getWinData("Rewards", GUID, token, true, false);
	}

	/**
	 * Ends the current activity with result code 122 and an empty intent, unless UplayData reports
	 * it is already finishing.
	 */
	public static void forceCloseUplay() {
		final UplayData uplayData = UplayData.INSTANCE;
		if (!uplayData.isActivityFinishing()) {
			Intent logoutIntent = new Intent();
			uplayData.getCurrentActivity().setResult(122, logoutIntent);

			uplayData.getCurrentActivity().finish();
		}
	}

	/**
	 * Shows a long toast pinned to the top of the screen, built from one of two overlay layouts
	 * and filled by type.
	 */
	public static void showOverlayOfType(String type, String description,
			String units) {
		final UplayData uplayData = UplayData.INSTANCE;
		LayoutInflater inflater = (LayoutInflater) uplayData.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View overlayLayout;
		// Only "ACTION" uses the online layout; every other type, including "LOGIN", uses the
		// offline one.
		if (type.equals("ACTION")) {
			overlayLayout = inflater.inflate(R.layout.uplay_win_online_overlay,
					null);
		} else {
			overlayLayout = inflater.inflate(
					R.layout.uplay_win_offline_overlay, null);
		}

		String title = "";

		// LOGIN gets the login title; the action and achievement types share the action title; any
		// other type leaves the title empty.
		if (type.equals("LOGIN")) {
			title = uplayData.getContext().getString(
					R.string.ip_InGameLoginOverlayTitle);
		} else if (type.equals("ACTION") || type.equals("ACTION_OFFLINE")) {
			title = uplayData.getContext().getString(
					R.string.ip_InGameActionOverlayTitle);
		} else if (type.equals("ACHIEVEMENT")
				|| type.equals("ACHIEVEMENT_OFFLINE")) {
			title = uplayData.getContext().getString(
					R.string.ip_InGameActionOverlayTitle);
		}
		TextView overlayTitle = (TextView) overlayLayout
				.findViewById(R.id.overlayTitle);
		overlayTitle.setText(title);

		// The offline types show only the title; for others, description and units are set only
		// when non-empty, so the layout's own text stays otherwise.
		if (!type.equals("ACTION_OFFLINE")
				&& !type.equals("ACHIEVEMENT_OFFLINE")) {
			if (description != null && description.length() > 0) {
				TextView overlayDescription = (TextView) overlayLayout
						.findViewById(R.id.overlayDescription);
				overlayDescription.setText(description);
			}

			if (units != null && units.length() > 0) {
				TextView overlayUnits = (TextView) overlayLayout
						.findViewById(R.id.overlayUnits);
				overlayUnits.setText(units);
			}
		}

		// The application context is used so the toast does not depend on the current activity
		// being alive.
		Toast toast = new Toast(uplayData.getContext().getApplicationContext());

		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(overlayLayout);
		toast.show();
	}

	/**
	 * Shows the LOGIN overlay with the stored nameOnPlatform as its description, or the layout's
	 * own text when that name is empty.
	 */
	public static void showLoginOverlay() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		String nameOnPlatform = sharedpreferences.getString("nameOnPlatform",
				"");

		InGameSharedMethods.showOverlayOfType("LOGIN", nameOnPlatform, null);
	}

	/**
	 * Appends a key to the queue under savedUplayActionsDict unless it is already there, then
	 * shows an action toast; a duplicate key changes nothing and shows nothing.
	 */
	public static void saveActionKey(String actionKey) {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String savedUplayActionsDict = sharedpreferences.getString(
				"savedUplayActionsDict", null);

		JSONObject jObject;
		try {
			// With nothing stored yet the queue starts as an empty object, and the duplicate check
			// below is skipped.
			jObject = (savedUplayActionsDict == null) ? new JSONObject()
					: new JSONObject(savedUplayActionsDict);

			// Despite its name, true means the key still has to be added; it turns false when the
			// key is found in the queue.
			boolean isSaved = true;
			// Check if actionKey is already saved
			if (savedUplayActionsDict != null) {
				// Handles both shapes that accumulate produces: an array of keys, or one key
				// stored as a plain string.
				if (jObject.get("ActionKeys") instanceof JSONArray) {
					JSONArray jsonArray = jObject.getJSONArray("ActionKeys");
					String[] array = new String[jsonArray.length()];

					for (int i = 0; i < array.length; i++) {
						String savedActionKey = jsonArray.getString(i)
								.toString();
						if (actionKey.equals(savedActionKey)) {
							isSaved = false;
							break;
						}
					}
				} else {
					String savedActionKey = jObject.getString("ActionKeys");
					if (actionKey.equals(savedActionKey))
						isSaved = false;
				}
			}

			if (isSaved) {
				// save the key to the array
				jObject.accumulate("ActionKeys", actionKey);

				LogUplay.d("saveActionKey - JSON Parser", jObject.toString());

				SharedPreferences.Editor ed = sharedpreferences.edit();
				ed.putString("savedUplayActionsDict", jObject.toString());
				ed.commit();

				// check if ActionKey has a Name and value to include in an
				// Overlay
				String actionName = null;
				String actionValue = null;
				boolean showActionOverlay = false;

				// The overlay text comes from the action list cached by saveActionsInfo; before
				// that list exists, or if reading it fails, the offline overlay is used.
				ArrayList<HashMap<String, String>> actions = getSavedActionsInfo();
				if (actions != null) {
					for (HashMap<String, String> action : actions) {

						String key = action.get("Key");
						if (key.equals(actionKey)) {
							actionName = action.get("Name").toString();
							actionValue = action.get("Value").toString();

							showActionOverlay = true;
							break;
						}
					}
				}

				// Found in the cache: the toast shows the action's Name and Value; otherwise a
				// title-only offline toast.
				if (showActionOverlay) {
					InGameSharedMethods.showOverlayOfType("ACTION", actionName,
							actionValue);
				} else {
					InGameSharedMethods.showOverlayOfType("ACTION_OFFLINE",
							null, null);
				}
			}
		} catch (JSONException e) {
			LogUplay.e("JSON Parser", "Error parsing data " + e.toString());
		}

	}

	/**
	 * Fetches the game's actions, keeps the raw list in uplayData.actions, and caches {Key, Name,
	 * Value} for each under UplayActionsDict, where saveActionKey looks up toast text.
	 */
	public static void saveActionsInfo() {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		WinService winService = new WinService();
		winService.setgCode(uplayData.gCode);
		winService.setpCode(uplayData.pCode);
		String GUID = sharedpreferences.getString("userGUID", "");
		String token = sharedpreferences.getString("userToken", "");
		winService
				.setWinServiceCallback(new WinServiceResponse() {

					@Override
					public void onWinDataReceived(String status,
							ArrayList<HashMap<String, Object>> actions) {
						// A null list leaves everything unchanged; an empty list replaces
						// uplayData.actions but leaves the stored cache as it was.
						if (actions != null) {
							final UplayData uplayData = UplayData.INSTANCE;
							uplayData.actions = actions;
							if (uplayData.actions != null
									&& uplayData.actions.size() > 0) {

								SharedPreferences sharedpreferences = uplayData
										.getContext().getSharedPreferences(
												"UPLAY",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor ed = sharedpreferences
										.edit();

								JSONObject jObject = new JSONObject();
								JSONObject jObjectAction;

								for (HashMap<String, Object> action : actions) {
									jObjectAction = new JSONObject();
									try {

										// Key is the SpecificKey of the Platforms entry whose
										// PlatformCode equals uplayData.pCode; with no match the
										// entry is stored without Key.
										Iterator<?> platforms = ((ArrayList<?>) action
												.get("Platforms")).iterator();
										Map<String, Object> platform;
										while (platforms.hasNext()) {
											platform = (Map<String, Object>) platforms
													.next();
											if (((String) platform.get("PlatformCode"))
													.equals(uplayData.pCode)) {

												jObjectAction
														.put("Key",
																((String) platform
																		.get("SpecificKey"))
																		.toString());
												break;
											}
										}

										// Name and Value are required: a missing one throws a
										// NullPointerException here, which the JSONException catch
										// below does not handle.
										jObjectAction.put("Name", action.get(
												"Name").toString());
										jObjectAction.put("Value", action.get(
												"Value").toString());

										jObject.accumulate("Actions",
												jObjectAction);

									} catch (JSONException e) {
										LogUplay.e("JSON Parser",
												"Error parsing data "
														+ e.toString());
									}
								}

								// Stored as {"Actions": ...}, a single object or an array,
								// matching what getSavedActionsInfo reads.
								ed.putString("UplayActionsDict",
										jObject.toString());
								ed.commit();

							}
						}
					}
				});
		winService.getWinData("Actions", GUID, token, true, false);
	}

	/**
	 * Logs the Base64 SHA digest of each signing signature of the package "com.uplaysdktest"; both
	 * exceptions are only logged.
	 */
	public static void displayKeyHash(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					"com.uplaysdktest", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				LogUplay.d("FB KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

			LogUplay.d("Error", e + "");

		} catch (NoSuchAlgorithmException e) {

			LogUplay.d("Error", e + "");

		}
	}

	/**
	 * Returns null when no token is stored or no context is available, in contrast to
	 * getFbAccessToken, which returns "".
	 */
	public static String getFacebookAccessToken() {
		UplayData uplayData = UplayData.INSTANCE;
		if(uplayData != null){
			Context mainContext = uplayData.getContext();
			
			if(mainContext != null){
				SharedPreferences sharedpreferences = mainContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
				String fbToken = sharedpreferences.getString("fbAccessToken", null);
				return fbToken;
				
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	/*
	 * Facebook
	 */
	public static void onStartFbLogin(final InGameResponse callback) { 

		final UplayData uplayData = UplayData.INSTANCE;
		
		// Opens, or reuses, the active Facebook session from the current activity, with the login
		// UI allowed; the status callback drives the rest of the Facebook login.
		fbSession = Session.openActiveSession(uplayData.getCurrentActivity(),true,new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// Once the session is open, the profile is fetched with a me request, and
						// the Facebook token is then exchanged for an account login.
						if (session.isOpened()) {
							Request.newMeRequest(session,new Request.GraphUserCallback() {

												@Override
												public void onCompleted(final GraphUser user, Response response) {

													LogUplay.d(
															"authentication : onStartFbLogin",
															"response +"
																	+ response
																	+ "\n"
																	+ user);

													if (user != null) {
														// fbSession is assigned from openActiveSession's
														// return value, so if this callback runs before that
														// assignment the token saved and sent is "".
														String access_token = fbSession == null ? ""
																: fbSession.getAccessToken();
														SharedPreferences.Editor edit = uplayData.getCurrentActivity().getSharedPreferences("UPLAY",Context.MODE_PRIVATE).edit();
														edit.putString("fbAccessToken",access_token);
														edit.commit();

														fbData = new LinkData();
														if (user.getProperty("email") != null) {
															fbData.email = user.getProperty("email").toString();
														}
														fbData.first_name = user.getFirstName();
														fbData.last_name = user.getLastName();
														fbData.token = access_token;
														fbData.DoB = (String) user.getProperty("birthday");
														// First and last names are joined with no space:
														// "Ann" and "Lee" are stored as "AnnLee".
														edit.putString("userName",fbData.first_name+ fbData.last_name);
														edit.commit();

														final AuthenticationService authenticationService = new AuthenticationService();
														authenticationService.setCallback(new AuthenticationServiceResponse() {
																			@Override
																			public void onTaskComplete(String authentication_response,Map<String, Object> results) {
																				postLoginExternal(callback,authentication_response,results);
																			}
																		});
														// Logs in with the Facebook token; the reply goes to
														// postLoginExternal with the caller's callback
														// carried along.
														authenticationService.login(access_token);
													} else {
														// No profile came back, so this is reported as a
														// failed login, which also resets currentAction.
														postLoginExternal(callback, "AUTHENTICATION_FAILED", null);
													}

												}
											}).executeAsync();
						} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
							// cancelled or failed: the login ends, so that a later one can start
							postLoginExternal(callback, "AUTHENTICATION_FAILED", null);
						}

					}
				});

	}
	
	
	/**
	 * Handles the reply to the Facebook-token login: on success it saves the account fields and
	 * checks the external token, and if the account is not linked yet it opens the link screen.
	 */
	public static void postLoginExternal(final InGameResponse callback,String authentication_response,Map<String, Object> results) {

		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		
		// These two tokens are read from results whenever results is non-null, whatever the
		// response code was.
		if (results != null) {
			editor.putString("externalUserTokenByte", results.get("userTokenByte").toString());
			editor.putString("externalUserToken", results.get("userToken").toString());
			editor.commit();
		}

		if (authentication_response.equals("AUTHENTICATION_VALID")) {
			LogUplay.e("Authenticationservice : linked"," hello ");
			
			// Optional fields are copied only when present, but AccountId is required on this
			// path.
			if (results.containsKey("nameOnPlatform"))
				editor.putString("nameOnPlatform",results.get("nameOnPlatform").toString());
			if (results.containsKey("Ticket"))
				editor.putString("Ticket", results.get("Ticket").toString());
			if (results.containsKey("sessionId"))
				editor.putString("SessionId", results.get("sessionId").toString());
			editor.putString("userGUID", results.get("AccountId").toString());
			if (results.containsKey("AccountName"))
				editor.putString("userName", (String) results.get("AccountName"));
			
			editor.commit();
			
			final AuthenticationService authenticationService = new AuthenticationService();
			authenticationService.setCallback(new AuthenticationServiceResponse() {

										@Override
										public void onTaskComplete(String authentication_response,Map<String, Object> results) {
											postLoginFB(callback,authentication_response,results);
										}
									});
			
			// The token check runs on the external token saved just above, and its reply continues
			// in postLoginFB.
			authenticationService.isTokenValid(sharedpreferences.getString("externalUserTokenByte", ""));
			
		} else {
			uplayData.currentAction = "UplayIdle";
			// Not-linked case: a second external login with the Facebook token is made, and the
			// link activity is started with fbData once that reply comes back.
			if (authentication_response.equals("AUTHENTICATION_NOT_LINK") && fbData != null) {
				// the link screens send the Facebook user's own token ("externalUserTokenByte")
				final AuthenticationService external = new AuthenticationService();
				external.setCallback(new AuthenticationServiceResponse() {
					@Override
					public void onTaskComplete(String response, Map<String, Object> results) {
						if (results != null && results.get("externalTokenByte") != null)
							uplayData.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).edit()
									.putString("externalUserTokenByte", results.get("externalTokenByte").toString()).commit();
						Intent link = new Intent(uplayData.getCurrentActivity(), com.seldato.client.UplayGeneralActivity.class);
						link.putExtra("actionState", "LOAD_LINKACCOUNT");
						link.putExtra("fbObject", fbData);
						uplayData.getCurrentActivity().startActivityForResult(link, 0);
					}
				});
				// fbData.token is the Facebook token saved when fbData was built in
				// onStartFbLogin.
				external.loginExternal(fbData.token);
			}
			// The caller's callback is invoked here with the original response code, regardless of
			// how the link step ends.
			if (callback != null)
				callback.onResult(authentication_response);
		}
	}
	
	/**
	 * Moves the Facebook login through its last steps, re-entering itself with each reply:
	 * TOKEN_VALID triggers welcomeUser, and a WELCOME_USER_* reply ends the login.
	 */
	public static void postLoginFB(final InGameResponse callback,String authentication_response,Map<String, Object> results) {

		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();

		// This service's callback routes welcomeUser's reply back into postLoginFB, which is how
		// the TOKEN_VALID step reaches the welcome branch.
		final AuthenticationService authenticationService = new AuthenticationService();
		authenticationService.setCallback(new AuthenticationServiceResponse() {

										@Override
										public void onTaskComplete(String authentication_response,Map<String, Object> results) {
											postLoginFB(callback,authentication_response,results);
										}
									});

		LogUplay.w("Authentication Response", authentication_response);
		// Same post-welcome work as in autoLogin, but no UplayAuthenticationSuccess broadcast is
		// sent here; startLoginMethods sends it from its callback when it started the login.
		if (authentication_response.equals("WELCOME_USER_FIRST")
				|| authentication_response.equals("WELCOME_USER_COMPLETED")) {
			uplayData.isWelcome = uplayData.isWelcome|| authentication_response.equals("WELCOME_USER_FIRST");
			InGameSharedMethods.submitSavedActionCompleted();
			InGameSharedMethods.saveActionsInfo(); // get
												// actions
			InGameSharedMethods.getUserRewards();

			InGameSharedMethods.showLoginOverlay();


		} else if (authentication_response
				.equals("WELCOME_USER_FAILED")) {
			LogUplay.e("Welcome response", "Failed");
			SharedMethods
					.showAlertError(
							uplayData.getContext(),
							uplayData.getContext().getString(
									R.string.Title_Error),
							uplayData.getContext()
									.getString(
											R.string.ip_LoginErrorMessage),
							false);

		} else if (authentication_response
				.equals("TOKEN_VALID")) {
			// The checked token's userTokenByte and userToken become the session tokens, and
			// welcomeUser then reads the saved userGUID and userToken back.
			LogUplay.d("Authenticationservice : token valid - ","TOKEN_VALID");
			editor.putString("userTokenByte", results.get("userTokenByte")
					.toString());
			editor.putString("userToken", results.get("userToken")
					.toString());
			editor.commit();

			// Returns without telling the caller; the welcome reply re-enters postLoginFB through
			// the callback set above.
			authenticationService.welcomeUser(
					sharedpreferences.getString("userGUID", ""),
					sharedpreferences.getString("userToken", ""));
			return;
		}
		// Every reply except TOKEN_VALID ends the login here, with the raw response passed to the
		// caller.
		uplayData.currentAction = "UplayIdle";
		if (callback != null) {
			callback.onResult(authentication_response);
		}
	}
	
	public static ArrayList<HashMap<String, Object>> getFriends() {
		return getFriends(null);
	}
	/**
	 * With no callback the list comes back as the return value; with a callback it is delivered
	 * there and this method returns null.
	 */
	public static ArrayList<HashMap<String, Object>> getFriends(
			final InGameResponse callback) {
		ArrayList<HashMap<String, Object>> results = null;
		// When alertNetworkNotReachable(null) returns true, nothing is requested and null is
		// returned.
		if (!SharedMethods.alertNetworkNotReachable(null)) {
			final UplayData uplayData = UplayData.INSTANCE;
			SharedPreferences sharedpreferences = uplayData
					.getContext()
					.getSharedPreferences("UPLAY",
							Context.MODE_PRIVATE);
			// The friends request uses the stored userTokenByte, not userToken.
			String userToken = sharedpreferences.getString("userTokenByte", "");
			FriendsService friendService = new FriendsService();
			if (callback == null) {
				results = friendService
						.getRelationshipsWithPresenceByToken(userToken);
			} else {
				// Callback form: the return value of the request below is ignored, and results
				// stays null.
				friendService
						.setFriendsServiceCallback(new FriendsServiceResponse() {

							@Override
							public void onFriendsDataReceived(String status,
									ArrayList<HashMap<String, Object>> results) {
								if (callback != null) {
									callback.onResult(results);
								}

							}

						});
				friendService.getRelationshipsWithPresenceByToken(userToken);
			}

		}
		return results;
	}

	/**
	 * Reads the action cache written by saveActionsInfo back into maps of Key, Name and Value;
	 * returns null when nothing is cached or any entry cannot be read.
	 */
	public static ArrayList<HashMap<String, String>> getSavedActionsInfo() {

		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String savedUplayActionsDict = sharedpreferences.getString(
				"UplayActionsDict", "");

		// An empty stored value means saveActionsInfo has never stored a list, so null is returned
		// without parsing.
		if (savedUplayActionsDict != null && savedUplayActionsDict.length() > 0) {
			try {

				ArrayList<HashMap<String, String>> container = new ArrayList<HashMap<String, String>>();

				Object savedActions = new JSONObject(savedUplayActionsDict)
						.get("Actions");

				// A lone object is wrapped in a one-element array, because accumulate stores a
				// single action unwrapped.
				JSONArray achievementsArray = savedActions instanceof JSONArray ? (JSONArray) savedActions : new JSONArray().put(savedActions);

				JSONObject c;
				String name, key, value;
				// Every entry needs Key, Name and Value; if one is missing, getString throws and
				// the whole list is lost in favour of null.
				for (int i = 0; i < achievementsArray.length(); i++) {
					c = achievementsArray.getJSONObject(i);

					name = c.getString("Name");
					value = c.getString("Value");
					key = c.getString("Key");

					HashMap<String, String> actionInfo = new HashMap<String, String>();

					actionInfo.put("Key", key);
					actionInfo.put("Name", name);
					actionInfo.put("Value", value);

					container.add(actionInfo);
				}

				return container;

			} catch (JSONException e) {
			}
		}
		return null;
	}

	/**
	 * Reads the reward cache written by getUserRewards into maps of RewardCode, Url and Purchased;
	 * if nothing is cached, parsing fails and null is returned.
	 */
	public static ArrayList<HashMap<String, String>> getSavedRewardsInfo() {

		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String savedUplayRewardsDict = sharedpreferences.getString(
				"UplayRewardsDict", "");

		try {
			ArrayList<HashMap<String, String>> container = new ArrayList<HashMap<String, String>>();

			// A cache with no Rewards entry, as stored for an empty reward list, throws here and
			// also ends in null.
			Object savedRewards = new JSONObject(savedUplayRewardsDict).get("Rewards");

			// One stored reward is an object rather than an array, so it is wrapped to keep the
			// loop uniform.
			JSONArray rewards = savedRewards instanceof JSONArray ? (JSONArray) savedRewards : new JSONArray().put(savedRewards);

			JSONObject c;
			String url, code, purchased;
			for (int i = 0; i < rewards.length(); i++) {
				c = rewards.getJSONObject(i);

				if (c.getString("RewardCode") != null)
					code = c.getString("RewardCode").toString();
				else
					code = "";

				// Url is present only for purchased downloadable rewards, so for the others "" is
				// used.
				if (c.has("Url"))
					url = c.getString("Url").toString();
				else
					url = "";

				if (c.getString("Purchased") != null)
					purchased = c.getString("Purchased").toString();
				else
					purchased = "";

				HashMap<String, String> rewardInfo = new HashMap<String, String>();

				rewardInfo.put("RewardCode", code);
				rewardInfo.put("Url", url);
				rewardInfo.put("Purchased", purchased);
				container.add(rewardInfo);
			}

			return container;

		} catch (JSONException e) {
			return null;

		}
	}

	/**
	 * Asks for a secure download URL for one reward with the stored userToken, and passes the
	 * callback the Url of the first returned entry, or "" when the reply is null.
	 */
	public static void getSecureRewardUrl(String rewardCode,
			final InGameResponse callback) {

		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = uplayData.getContext()
				.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		WinService winService = new WinService();
		winService.setgCode(uplayData.gCode);
		winService.setpCode(uplayData.pCode);
		String GUID = sharedpreferences.getString("userGUID", "");
		String token = sharedpreferences.getString("userToken", "");

		winService.setWinServiceCallback(new WinServiceResponse() {

			@Override
			public void onWinDataReceived(String status,
					ArrayList<HashMap<String, Object>> urlsJson) {

				if (urlsJson == null) {
					if (callback != null)
						callback.onResult("");
				} else {

					// Uses only the first entry; a non-null but empty list throws here rather than
					// reaching the callback.
					String downloadUrlOfReward = urlsJson.get(0).get("Url")
							.toString();
					LogUplay.d("aaa ", " " + urlsJson);
					if (callback != null) {
						callback.onResult(downloadUrlOfReward);
					}
				}

			}
		});
		winService.getSecureRewardUrl(rewardCode, token, false);
	}

	/**
	 * Like getSecureRewardUrl, but instead of returning the URL it downloads it with BitmapLoader
	 * and tells the player through a dialog on the given activity.
	 */
	public static void getDownloadSecureRewardUrl(final Activity activity,
			String rewardCode) {
		final UplayData uplayData = UplayData.INSTANCE;
		SharedPreferences sharedpreferences = activity.getSharedPreferences(
				"UPLAY", Context.MODE_PRIVATE);

		WinService winService = new WinService();
		winService.setgCode(uplayData.gCode);
		winService.setpCode(uplayData.pCode);
		String GUID = sharedpreferences.getString("userGUID", "");
		String token = sharedpreferences.getString("userToken", "");

		winService.setWinServiceCallback(new WinServiceResponse() {

			@Override
			public void onWinDataReceived(String status,
					ArrayList<HashMap<String, Object>> urlsJson) {

				// A null or empty reply ends the flow without any dialog.
				if (urlsJson != null && urlsJson.size() > 0) {
					String downloadUrlOfReward = urlsJson.get(0).get("Url")
							.toString();
					// The loader's result decides which dialog appears; no dialog is shown if the
					// activity has finished by then.
					BitmapLoader task = new BitmapLoader(uplayData.getContext(),
							downloadUrlOfReward, 1);
					task.setmCallback(new HttpResponse() {

						@Override
						public void onTaskComplete(final String response) {
							if (activity != null && !activity.isFinishing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										activity);

								// A null result or one starting with "Error" counts as failure and
								// shows the parsing-error alert; anything else shows the
								// reward-access message.
								if (response == null
										|| response.startsWith("Error")) {
									builder.setTitle(R.string.Title_Error)
											.setMessage(
													R.string.ip_ParsingErrorMessage)
											.setPositiveButton(
													R.string.Button_Ok,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).create().show();
								} else {
									builder.setTitle(
											R.string.mob_DownloadableRewardTitle)
											.setMessage(
													R.string.mob_DownloadableRewardAccess)
											.setPositiveButton(
													R.string.Button_Ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).create().show();
								}

							}
						}

					});
					task.execute();
				}

			}
		});
		winService.getSecureRewardUrl(rewardCode, token, false);

	}

}
