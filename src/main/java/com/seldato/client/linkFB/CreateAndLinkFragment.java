/*
 * A fragment that proposes an account name for a user arriving from an external login, shows it
 * with the email and birth date, and on acceptance creates an account linked to that login. While
 * the view is built it shows a spinner, derives a base name from the email, and asks the
 * ValidateUsername service, storing the accepted or substitute name in mData before filling the
 * view. The accept button first obtains an external token through loginExternal when none is set,
 * then posts the signup body. On success it stores credentials in the "UPLAY" preferences,
 * auto-logs in and finishes the activity with result 311.
 */
package com.seldato.client.linkFB;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.AuthenticationService;
import com.seldato.services.SignupService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAndLinkFragment extends SherlockFragment {

	private AuthenticationService mAuthenticationService;
	/**
	 * Null until loginExternal answers, unless set from outside; createAndLink is only reached
	 * once it is non-null.
	 */
	public String externalToken;

	/**
	 * Set by createUsername and then cut to 11 characters by parseGetUsername whenever a random
	 * suffix is added.
	 */
	private String baseUsername;
	private ProgressDialog mProgressDialog;

	/**
	 * Replaced by the data constructor, or restored from the arguments in onCreate.
	 */
	public LinkData mData = new LinkData();

	public CreateAndLinkFragment() {
	}

	public CreateAndLinkFragment(LinkData data) {
		mData = data;
		// kept in the arguments too, which Android hands back to the fragment that it recreates
		Bundle arguments = new Bundle();
		arguments.putSerializable("fbObject", data);
		setArguments(arguments);
	}

	/**
	 * Dismisses the spinner first, then picks the network message when the context is unreachable
	 * and the login message otherwise.
	 */
	private void alertError() {
		progressDismiss();
		if (!SharedMethods.isReachable(UplayData.INSTANCE.getContext())) {
			SharedMethods.showAlertError(UplayData.INSTANCE.getCurrentActivity(),
					getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage),
					false);
		} else {
			SharedMethods.showAlertError(UplayData.INSTANCE.getCurrentActivity(),
					getString(R.string.Title_Error), getString(R.string.ip_LoginErrorMessage),
					false);
		}
	}

	private void createAndLink() {
		LogUplay.w("link", "CreateAndLink method");
		String countryCode = mData.getCountry();
		// An empty country falls back to "US".
		if (countryCode.length() == 0) {
			countryCode = "US";
		}

		Calendar cal = Calendar.getInstance();
		String birthdate = mData.getDOB();
		if (birthdate.length() == 0) {
			// Calendar months are zero-based, so this is 1 February 1985; the time of day stays at
			// the current time.
			cal.set(1985, 1, 1);
		} else {
			// The date is read as day/month/year, so "25/12/1990" becomes cal.set(1990, 11, 25);
			// fewer than three parts or a non-numeric part throws.
			StringTokenizer st = new StringTokenizer(birthdate, "/");

			int day = Integer.parseInt((String) st.nextElement());
			int month = Integer.parseInt((String) st.nextElement());
			int year = Integer.parseInt((String) st.nextElement());
			cal.set(year, month - 1, day);
		}
		// The Java literal "\\/" puts a backslash-escaped slash into the body, giving
		// \/Date(millis+0000)\/ inside the JSON string.
		String dofbPost = "\\/Date(" + cal.getTimeInMillis() + "+0000)\\/";

		final String preferredLanguage = "en";
		final boolean optIn = true;
		final boolean thirdPartyOptIn = true;

		final SharedPreferences preferences = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		// A random 8-character password the user never sees; only its encrypted form is kept, and
		// only after a successful signup.
		final String uplayPassword = Utils.GenerateRandomString(8);

		// A non-empty field token wins; otherwise the stored "externalUserTokenByte" is used, and
		// if that is absent the body gets the text null.
		String token = (externalToken.length() > 0 ? externalToken : preferences.getString("externalUserTokenByte", null));

		// Email and user name go through JSONObject.quote so quotes in them are escaped; the token
		// is appended unquoted, so it must already be a JSON value.
		String jsonBody = "{\"genomeId\":\"" + UplayData.INSTANCE.gameGenomeId + "\",\"account\":{"
				+ "\"CountryCode\":\"" + countryCode
				+ "\",\"DateOfBirth\":\"" + dofbPost
				+ "\",\"Email\":" + JSONObject.quote(mData.getEmail())
				+ ",\"OptIn\":" + optIn
				+ ",\"Password\":\"" + uplayPassword
				+ "\",\"PreferredLanguage\":\"" + preferredLanguage
				+ "\",\"ThirdPartyOptIn\":" +thirdPartyOptIn
				+ ",\"UserName\":" + JSONObject.quote(String.valueOf(mData.uplayUserName))
				+ "}, \"externalAccountUserToken\":"
				+ token + "}";
		// the body holds the password and the external token, so only its size is logged
		LogUplay.w("Link", "jsonBody: " + jsonBody.length() + " chars");

		SignupService service = new SignupService();
		service.setCallback(new ServiceResponse() {

			@Override
			public void onTaskComplete(String responseStatus, Object responseMap) {
				LogUplay.w("Link Response", "responseStatus: " + responseStatus + " responseMap: "
						+ responseMap.toString());
				// Only the status "SIGNUP_VALID" counts as success; any other status shows the
				// error alert.
				if (responseStatus.equals("SIGNUP_VALID")) {
					LogUplay.w("Create and Link", "OK");
					mData.isLinked = true;
					SharedPreferences.Editor prefEditor = preferences.edit();
					prefEditor.putString("userEmail", mData.getEmail());
					prefEditor.putString("userName", mData.getUplayUserName());
					prefEditor.putString("password", SharedMethods.encryptPassword(uplayPassword));
					prefEditor.commit();

					// The activity finishes only inside the autoLogin callback, so the caller
					// receives result 311 after the login overlay is shown.
					InGameSharedMethods.autoLogin(new InGameSharedMethods.InGameResponse() {

						@Override
						public void onResult(Object o) {
							InGameSharedMethods.showLoginOverlay();
							Intent i = new Intent();
							getActivity().setResult(311, i);
							getActivity().finish();
						}

					});

				} else {
					alertError();
				}
				// Runs after both branches; a second dismiss after alertError does nothing because
				// progressDismiss checks isShowing.
				progressDismiss();
			}

		});
		service.createAndLink(jsonBody);
	}

	private void createUsername() {
		String email = mData.getEmail();
		baseUsername = mData.getUserName();

		int n = email.indexOf("@");
		if (n > 0) {
			if (n > 15) {
				n = 15;
			}
			baseUsername = email.substring(0, n);
		}
		generateUsername();
	}

	private enum ServiceStatus {
		invalid, suggestedUsername, serviceError, success
	};


	/**
	 * The base name is URL-encoded for the query string; UTF-8 is always supported, so the catch
	 * keeps the raw name only as a fallback.
	 */
	private void generateUsername() {
		String encodedUsername;
		try {
			encodedUsername = URLEncoder.encode(baseUsername, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedUsername = baseUsername;
		}
		String url = UplayData.INSTANCE.publicSignupServiceUrl + "ValidateUsername?username=" + encodedUsername;
		HttpRequest request = new HttpRequest(url);
		request.setmHttpMethod("GET");
		request.setHttpHeader("Content-Type", "application/json");

		request.setmCallback(new HttpResponse() {

			@Override
			public void onTaskComplete(String responseString) {
				// A null or empty response, or any exception from parsing, shows the alert, yet
				// the view is still filled below with whatever name mData holds.
				if (responseString != null && responseString.length() > 0) {
					LogUplay.w("validateUsername response", responseString);
					try {
						String validName = parseGetUsername(responseString);
						mData.uplayUserName = validName;
					} catch (Exception e) {
						LogUplay.w("validate username", "parse failed");
						alertError();
					}
				} else {
					LogUplay.w("validate username", "response is null");
					alertError();
				}

				loadView();
				progressDismiss();
			}
		});
		request.execute();

	}

	/**
	 * Needs getView() to be non-null, so it only works once onCreateView has returned; the
	 * validation callback that calls it runs after the request completes.
	 */
	private View loadView() {
		View v = getView();
		((TextView) v.findViewById(R.id.WelcomeToUplay_Username)).setText(mData.getUserName());
		((TextView) v.findViewById(R.id.WelcomeToUplay_Email)).setText(mData.getEmail());
		((TextView) v.findViewById(R.id.WelcomeToUplay_Age)).setText(getString(R.string.WelcomeToUplay_Age)
				+ mData.getDOB());
		((Button) v.findViewById(R.id.WelcomeToUplay_TOS)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
				intent.putExtra("actionState", "LOAD_TOS");
				intent.putExtra("subState", "CreateAccount");
				// Opens the terms screen in UplayGeneralActivity with request code 0; this
				// fragment does not override onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		return v;
	}

	/**
	 * Checks the raw response against fixed patterns in order, and the first match decides. A
	 * clean result keeps baseUsername. For ValidationId 8 it returns the first suggestion
	 * directly. Every other case, or a suggestion that fails to parse, gets a random 4-character
	 * suffix.
	 */
	private String parseGetUsername(String responseString) {

		ServiceStatus responseStatus;

		if (responseString.startsWith("<!DOCTYPE HTML")) {
			responseStatus = ServiceStatus.invalid;
			LogUplay.e("HTTP Error", "request responseString: " + responseString);
		} else if (responseString.startsWith("{\"ErrorNumber\":")) {
			responseStatus = ServiceStatus.invalid;
		} else if (responseString.equals("{\"ValidateUsernameResult\":null}")) {
			responseStatus = ServiceStatus.invalid;
			LogUplay.e("Validate username", "ValidateUsernameResult is null");
		} else if (responseString.equals("(null)")) {
			responseStatus = ServiceStatus.invalid;
			LogUplay.e("Validate username", "jsonString is (null)");
		} else if (responseString.length() == 0) {
			responseStatus = ServiceStatus.invalid;
			LogUplay.e("Validate username", "responseString is null");
		} else if (responseString.indexOf("\"ValidationId\":0}]}}") != -1) {
			responseStatus = ServiceStatus.invalid;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", " Username has wrong format (0)");
		} else if (responseString.indexOf("\"ValidationId\":9}]}}") != -1) {
			responseStatus = ServiceStatus.invalid;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", "Username contains a restricted word (9)");
		} else if (responseString
				.indexOf("{\"ValidateUsernameResult\":{\"Suggestions\":[],\"ValidationFailedReasons\":[]}}") != -1) {
			responseStatus = ServiceStatus.success;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", "Username is valid");
		} else if (responseString.indexOf("\"ValidationId\":8}]}}") != -1) {
			responseStatus = ServiceStatus.suggestedUsername;
			LogUplay.v("ValidateUsernameResult", "request responseString: " + responseString);
			LogUplay.v("ValidateUsernameResult", "Username is not available (8)");
			// An empty Suggestions array makes get(0) throw JSONException, which is swallowed so
			// that control falls to the random-suffix branch below. A non-string entry throws
			// ClassCastException instead, which reaches the caller's catch.
			try {
				JSONObject jsonResponse = new JSONObject(responseString);
				JSONObject jsonUsernameResult = jsonResponse.getJSONObject("ValidateUsernameResult");
				JSONArray jsonSuggestions = (JSONArray) jsonUsernameResult.get("Suggestions");
				String suggested = (String) jsonSuggestions.get(0);
				return suggested;
			} catch (JSONException e) {
			}
		} else {
			responseStatus = ServiceStatus.invalid;
			LogUplay.v("ValidateUsernameResult", " not included in all validation cases, check validation code to add new cases");
			LogUplay.v("request responseString:", responseString);
		}

		String validName;
		if (responseStatus == ServiceStatus.success) {
			validName = baseUsername;
		} else if (responseStatus == ServiceStatus.serviceError) {
			if (baseUsername.length() > 11) {
				baseUsername = baseUsername.substring(0, 11);
			}
			String rand4 = Utils.GenerateRandomString(4);
			validName = baseUsername + rand4;
		} else {
			// Truncating to 11 keeps the result at 15 characters at most: "averyverylongname" (17)
			// becomes "averyverylo" plus 4 random characters.
			if (baseUsername.length() > 11) {
				baseUsername = baseUsername.substring(0, 11);
			}
			String rand4 = Utils.GenerateRandomString(4);
			validName = baseUsername + rand4;
		}
		return validName;
	}

	/**
	 * Both progress helpers check for null and for the current state, so repeated calls are
	 * no-ops, including before the dialog exists.
	 */
	private void progressDismiss() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void progressStart() {
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment recreated by Android through the empty constructor gets its data back here;
		// without arguments it keeps the empty default.
		if (getArguments() != null)
			mData = (LinkData) getArguments().getSerializable("fbObject");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle extras) {
		View view = inflater.inflate(R.layout.uplay_account_created, container, false);

		mAuthenticationService = new AuthenticationService();

		((Button) view.findViewById(R.id.WelcomeToUplay_Accept)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressStart();

				// Without a token, the token from mData is exchanged for "externalTokenByte", and
				// createAndLink runs from that callback; a null map shows the alert instead.
				if (externalToken == null) {
					mAuthenticationService.setCallback(new AuthenticationServiceResponse() {

						@Override
						public void onTaskComplete(String challengeId, Map<String, Object> responseMap) {
							if (responseMap != null) {
								externalToken = responseMap.get("externalTokenByte").toString();
								Log.w("externaltoken here", challengeId);
								createAndLink();
							} else {
								alertError();
							}
						}
					});
					mAuthenticationService.loginExternal(mData.token);
				} else {
					createAndLink();
				}

			}
		});

		// The dialog must exist before progressStart below, which does nothing while
		// mProgressDialog is null.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.incrementProgressBy(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.ip_Loading));
		progressStart();
		// Starts the asynchronous name check; its callback fills the view and dismisses the
		// spinner started just above.
		createUsername();

		return view;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
