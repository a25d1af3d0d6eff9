/*
 * Collects a sign-up form for a new account that is created and linked to the external account
 * held in LinkData, checks it through a chain of asynchronous SignupService calls, then creates
 * the account and logs in. On submit, validateForm reads every field into members; username,
 * password and email are then each checked locally and, while the form is still valid, on the
 * server. Each server reply comes back through the one callback set in validateForm, which routes
 * it by status to a response method that calls the next step. Date of birth, country and terms are
 * checked last, error lines build up in mMsg so one alert lists them all, and mIsFormValid decides
 * which steps call the server. After creation a dialog leads to autoLogin, which stores the
 * credentials, welcomes the user, submits saved actions and finishes the activity with a result.
 */
package com.seldato.client.linkFB;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.DatePickerFragment;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.SignupService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.uplaysdklib.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own date-picker listener (fills mDate and the date text) and its own country spinner
 * listener (fills mCountrySelected).
 */
public class CreateAccountWithFBFragment extends SherlockFragment implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

	public String externalToken;
	private LinkData mLinkData;
	private ProgressDialog mProgressDialog;
	private boolean mAcceptedTos;
	private boolean mUpdatedOptIn_1;
	private boolean mUpdatedOptIn_2;
	private AuthenticationService mAuthenticationService;
	private SignupService mSignupService;

	/**
	 * Error text built up over one submit, one line per problem, each starting with an asterisk;
	 * validateForm resets it to empty.
	 */
	private String mMsg;
	private String mUsername;
	private String mPassword;
	private String mConfirmPassword;
	private String mEmail;
	/**
	 * Gate for the validation chain: while true, the next step calls the server; once false, the
	 * remaining steps only run local checks and add messages. Each server response handler first
	 * sets it to false and sets it true only on an exact empty-result reply.
	 */
	private boolean mIsFormValid;
	/**
	 * Null until a date is picked; validateOthers treats a null value as an empty date of birth
	 * even when the text field has text.
	 */
	private Calendar mDate;
	EditText mDobText;
	/**
	 * Index into both mCountryList and mCountryCode, which share positions; -1 means no country
	 * has been chosen yet.
	 */
	int mCountrySelected = -1;
	String[] mCountryList;
	ArrayList<String> mCountryCode;
	Dialog listDialog;
	ListView list;

	/**
	 * The public no-argument constructor lets the platform recreate the fragment; onCreate then
	 * restores mLinkData from the arguments.
	 */
	public CreateAccountWithFBFragment() {
	}

	public CreateAccountWithFBFragment(LinkData linkData) {
		super();
		this.mLinkData = linkData;
		// kept in the arguments too, which Android hands back to the fragment that it recreates
		Bundle arguments = new Bundle();
		arguments.putSerializable("fbObject", linkData);
		setArguments(arguments);
	}

	/**
	 * Every alertError overload ends in the three-argument form, which dismisses the progress
	 * dialog before showing the alert, so no error path leaves the spinner up.
	 */
	private void alertError(int resId) {
		alertError(getString(resId));
	}

	private void alertError(int resId, String message) {
		alertError(resId, message, false);
	}

	private void alertError(int resId, String message, boolean diss) {
		progressDismiss();
		SharedMethods.showAlertError(getActivity(), getString(resId), message, diss);
	}

	private void alertError(int resId, boolean diss) {
		alertError(getString(resId), diss);
	}

	private void alertError(String message) {
		alertError(R.string.Title_Error, message);
	}

	private void alertError(String message, boolean diss) {
		alertError(R.string.Title_Error, message, diss);
	}

	/**
	 * Picks the message by whether the network is reachable: unreachable gives the network error
	 * text, reachable gives the login error text.
	 */
	private void alertError(boolean diss) {
		progressDismiss();
		if (!SharedMethods.isReachable(UplayData.INSTANCE.getContext())) {
			alertError(R.string.ip_NetworkErrorMessage, diss);
		} else {
			alertError(R.string.ip_LoginErrorMessage, diss);
		}
	}

	/**
	 * Logs in with the username and password from the form. The same callback gets the login
	 * result and then, after welcomeUser, the welcome result, so the branches below are taken in
	 * that order.
	 */
	private void autoLogin() {
		final UplayData uplayData = UplayData.INSTANCE;
		uplayData.setCurrentActivity(this.getActivity());
		final AuthenticationService authService = new AuthenticationService();
		authService.setCallback(new AuthenticationServiceResponse() {

			@Override
			public void onTaskComplete(String currentLoginResponse, Map<String, Object> loginMap) {
				String userToken;
				String userTokenByte;
				String account;
				// On a valid login, the returned token, token bytes and account id are saved with
				// the username and the password as passed through encryptPassword; commit writes
				// them before welcomeUser starts.
				if (currentLoginResponse.equals("AUTHENTICATION_VALID")) {
					userToken = (String) loginMap.get("userToken");
					userTokenByte = (String) loginMap.get("userTokenByte");
					account = (String) loginMap.get("AccountId");

					SharedPreferences.Editor editor = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).edit();
					editor.putString("userName", mUsername);
					editor.putString("password", SharedMethods.encryptPassword(mPassword));
					editor.putString("userToken", userToken);
					editor.putString("userTokenByte", userTokenByte);
					editor.putString("userGUID", account);
					editor.commit();

					// This call makes the callback fire again, this time with WELCOME_USER_FIRST,
					// WELCOME_USER_COMPLETED or WELCOME_USER_FAILED.
					authService.welcomeUser(account, userToken);

					if (uplayData.uplayModule != null && uplayData.uplayModule.equals("UplayModuleLogin")) {
						InGameSharedMethods.showLoginOverlay();
					}

				} else if (currentLoginResponse.equals("WELCOME_USER_FIRST") || currentLoginResponse.equals("WELCOME_USER_COMPLETED")) {

					// The OR keeps the flag true once set, so a later completed welcome cannot
					// clear an earlier first welcome.
					uplayData.isWelcome |= (currentLoginResponse.equals("WELCOME_USER_FIRST"));

					// reward
					InGameSharedMethods.submitSavedActionCompleted(new InGameSharedMethods.InGameResponse() {

						@Override
						public void onResult(Object response) {
							// Actions info is saved and rewards fetched only when the submit
							// reports ACTION_SUBMITTED; the activity is finished with result 322
							// in every case.
							if (response instanceof String && ((String) response).equals("ACTION_SUBMITTED")) {
								InGameSharedMethods.saveActionsInfo();
								InGameSharedMethods.getUserRewards();
							}
							progressDismiss();
							Intent returnIntent = new Intent();
							getActivity().setResult(322, returnIntent);
							getActivity().finish();
						}
					});

				} else if (currentLoginResponse.equals("AUTHENTICATION_INVALID_CREDENTIAL")) {
					progressDismiss();
					SharedMethods.showAlertError(uplayData.getCurrentActivity(), getString(R.string.Title_Error),
							getString(R.string.ip_WrongCredentialsErrorMessage), false);
				} else if (currentLoginResponse.equals("WELCOME_USER_FAILED")) {
					progressDismiss();
					SharedMethods.showAlertError(uplayData.getCurrentActivity(), getString(R.string.Title_Error),
							getString(R.string.ip_LoginErrorMessage), false);
				} else {
					alertError(false);
				}
			}
		});

		// The spinner stays up across both login and welcome calls and is dismissed only on a
		// final outcome.
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		authService.login(mUsername, mPassword);
	}

	/**
	 * Treats null and the empty string alike; whitespace-only text does not count as empty.
	 */
	private boolean isEmpty(String value) {
		return value == null || value.equals("");
	}

	/**
	 * Quotes any value as a JSON string with its escapes, so a value like ab"c becomes "ab\"c",
	 * and a null value becomes the quoted text "null".
	 */
	private static String jsonString(Object value) {
		return JSONObject.quote(String.valueOf(value));
	}

	private void progressDismiss() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Returns early while the country list has not loaded; otherwise builds a list dialog over
	 * mCountryList and keeps it in listDialog.
	 */
	private void showCountryDialog() {
		if (mCountryList == null) {
			return;
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle("Select Country");

		ListView list = new ListView(getActivity());

		ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.list_item, R.id.list_item_title, mCountryList);

		list.setAdapter(arrayAdapter);

		alertBuilder.setView(list);

		listDialog = alertBuilder.create();
		listDialog.show();
	}

	/**
	 * Builds the same account JSON as submitCreateExternalAccount and sends it to createAndLink
	 * without showing the progress dialog.
	 */
	private void submitCreateAccount() {
		String termCommunication = (mUpdatedOptIn_1) ? "true" : "false";
		String termPartner = (mUpdatedOptIn_2) ? "true" : "false";
		String accountString;
		UplayData uplayData = UplayData.INSTANCE;

		SharedPreferences prefs = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		// mCountrySelected must index mCountryCode and mDate must be set; validateOthers checks
		// both before this runs. The date goes out as \/Date(millis+0000)\/, so 1000 ms gives
		// "\/Date(1000+0000)\/", and the stored external token is inserted unquoted as a raw JSON
		// value.
		accountString = "{\"genomeId\":" + jsonString(uplayData.gameGenomeId) + ", " + "\"account\":" + "{" +

		"\"CountryCode\":" + jsonString(mCountryCode.get(mCountrySelected)) + "," + "\"DateOfBirth\":\"\\/Date(" + mDate.getTimeInMillis() + "+0000)\\/\","
				+ "\"Email\":" + jsonString(mEmail) + "," + "\"OptIn\":" + termCommunication + ", " + "\"Password\":" + jsonString(mPassword) + ","
				+ "\"PreferredLanguage\":\"en\"," + "\"ThirdPartyOptIn\":" + termPartner + "," + "\"UserName\":" + jsonString(mUsername) + ","
				+ "\"FirstName\":" + jsonString(mLinkData.getFirstName()) + "," + "\"LastName\":" + jsonString(mLinkData.getLastName()) +

				"}, \"externalAccountUserToken\":" + prefs.getString("externalUserTokenByte", "") + "}";

		mSignupService.createAndLink(accountString);
	}

	/**
	 * Classifies the reply by its text prefix: an HTML page, a service error (under age when
	 * validation id 5 is present), a null result, or a CreateResult taken as success. The
	 * null-result test comes first because it also starts with CreateResult.
	 */
	private void submitCreateAccountResponse(Object response) {
		boolean bSigned = false;
		String currentCreateAccountResponse = (String) response;
		String msg = "";

		if (currentCreateAccountResponse == null) {
			// no response: falls through to the generic error
		} else if (currentCreateAccountResponse.startsWith("<!DOCTYPE HTML")) {
			msg = "HTTP Error";
		} else if (currentCreateAccountResponse.startsWith("{\"ErrorNumber\":")) {
			msg = "Service Error";

			if (currentCreateAccountResponse.contains("\"ValidationId\":5}]}")) {
				msg = "User Under Age";
				mMsg += "*" + getString(R.string.ip_UserUnderAgeMessage) + "\n";
			}
		} else if (currentCreateAccountResponse.startsWith("{\"CreateResult\":null}") || currentCreateAccountResponse.startsWith("(null)")) {
			msg = "";
		} else if (currentCreateAccountResponse.startsWith("{\"CreateResult\"")) {
			bSigned = true;
		}

		if (bSigned) {
			// On success this variant saves the username and encrypted password before offering
			// the login dialog.
			SharedPreferences prefs = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("userName", mUsername);
			editor.putString("password", SharedMethods.encryptPassword(mPassword));
			editor.commit();

			FragmentActivity activity = getActivity();

			new AlertDialog.Builder(activity).setPositiveButton(R.string.ip_GoToUplayButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					autoLogin();
				}
			}).setTitle(R.string.ip_InfoTitle).setMessage(R.string.ip_UbiAccountCreatedMessage).show();
		} else if (msg.equals("User Under Age")) {
			alertError(R.string.ip_InfoTitle, "");
		} else if (msg.equals("HTTP Error")) {
			alertError(R.string.ip_InfoTitle, getString(R.string.ip_LoginErrorMessage));
		} else {
			alertError(R.string.ip_InfoTitle,
					getString(R.string.ip_CreateAccountButton) + " - " + getString(R.string.ip_GeneralValidationErrorMessage));
		}
	}

	/**
	 * The step the validation chain ends in: it posts the account JSON to createAndLink, and the
	 * reply arrives as SIGNUP_VALID or SIGNUP_FAILED in the validateForm callback.
	 */
	private void submitCreateExternalAccount() {
		String termCommunication = (mUpdatedOptIn_1) ? "true" : "false";
		String termPartner = (mUpdatedOptIn_2) ? "true" : "false";
		String accountString;
		UplayData uplayData = UplayData.INSTANCE;

		SharedPreferences prefs = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		// Same payload as submitCreateAccount; the country index and date were checked in
		// validateOthers just before this call.
		accountString = "{\"genomeId\":" + jsonString(uplayData.gameGenomeId) + ", " + "\"account\":" + "{" +

		"\"CountryCode\":" + jsonString(mCountryCode.get(mCountrySelected)) + "," + "\"DateOfBirth\":\"\\/Date(" + mDate.getTimeInMillis() + "+0000)\\/\","
				+ "\"Email\":" + jsonString(mEmail) + "," + "\"OptIn\":" + termCommunication + ", " + "\"Password\":" + jsonString(mPassword) + ","
				+ "\"PreferredLanguage\":\"en\"," + "\"ThirdPartyOptIn\":" + termPartner + "," + "\"UserName\":" + jsonString(mUsername) + ","
				+ "\"FirstName\":" + jsonString(mLinkData.getFirstName()) + "," + "\"LastName\":" + jsonString(mLinkData.getLastName()) +

				"}, \"externalAccountUserToken\":" + prefs.getString("externalUserTokenByte", "") + "}";

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		mSignupService.createAndLink(accountString);
	}

	/**
	 * Unlike submitCreateAccountResponse, this also treats a reply starting with
	 * <CreateAndLinkResponse as success, and the under-age text goes into a local string rather
	 * than mMsg.
	 */
	private void submitCreateExternalAccountResponse(Object response) {
		boolean bSigned = false;
		String underAgeMsg = "";
		String currentCreateAccountResponse = (String) response;
		String msg = "";

		// Dismissed first because every branch below either shows a dialog or an alert.
		progressDismiss();
		if (currentCreateAccountResponse == null) {
			// no response: falls through to the generic error
		} else if (currentCreateAccountResponse.startsWith("<!DOCTYPE HTML")) {
			msg = "HTTP Error";
		} else if (currentCreateAccountResponse.startsWith("{\"ErrorNumber\":")) {
			msg = "Service Error";

			if (currentCreateAccountResponse.contains("\"ValidationId\":5}]}")) {
				msg = "User Under Age";
				underAgeMsg = getString(R.string.ip_UserUnderAgeMessage) + "\n";
			}
		} else if (currentCreateAccountResponse.startsWith("{\"CreateResult\":null}") || currentCreateAccountResponse.startsWith("(null)")) {
			msg = "";
		} else if (currentCreateAccountResponse.startsWith("{\"CreateResult\"")
				|| currentCreateAccountResponse.startsWith("<CreateAndLinkResponse")) {
			// The null CreateResult form was caught one branch earlier, so only a non-null result
			// or the CreateAndLink response reaches here.
			bSigned = true;
		}

		if (bSigned) {
			FragmentActivity activity = getActivity();

			new AlertDialog.Builder(activity).setPositiveButton(R.string.ip_GoToUplayButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					autoLogin();
				}
			}).setTitle(R.string.ip_InfoTitle).setMessage(R.string.ip_UbiAccountCreatedMessage).show();
		} else if (msg.equals("User Under Age")) {
			alertError(R.string.ip_InfoTitle, underAgeMsg);
		} else if (msg.equals("HTTP Error")) {
			alertError(R.string.ip_InfoTitle, getString(R.string.ip_LoginErrorMessage));
		} else {
			alertError(R.string.ip_InfoTitle,
					getString(R.string.ip_CreateAccountButton) + " - " + getString(R.string.ip_GeneralValidationErrorMessage));
		}
	}

	/**
	 * Third step of the chain. An empty email adds a message and skips the server; a valid form so
	 * far calls validateEmail on the server; an already failed form goes straight to the final
	 * local checks.
	 */
	private void validateEmail() {
		if (isEmpty(mEmail)) {
			mMsg += "*" + getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_FieldIsEmptyMessage) + "\n";
			mIsFormValid = false;
			validateOthers();
		} else if (mIsFormValid) {
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			this.mSignupService.validateEmail(mEmail);
		} else {
			validateOthers();
		}
	}

	/**
	 * Sets mIsFormValid true only when the reply starts with an empty ValidateEmailResult list.
	 * Validation id 3 adds a wrong-format line and id 10 an address-not-available line; HTML, null
	 * and other replies leave the form invalid with no message. validateOthers runs in every case.
	 */
	private void validateEmailResponse(Object response) {
		boolean isError = false;
		mIsFormValid = false;
		String currentValidateEmailResponse = (String) response;

		if (currentValidateEmailResponse == null) {
			isError = false;
		} else if (currentValidateEmailResponse.startsWith("<!DOCTYPE HTML")) {
			isError = false;
		} else if (currentValidateEmailResponse.startsWith("{\"ErrorNumber\":")) {
			isError = true;
			mMsg += "*" + mEmail + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + "\n";
		} else if (currentValidateEmailResponse.startsWith("{\"ValidateEmailResult\":null}")) {
			isError = true;
		} else if (currentValidateEmailResponse.startsWith("(null)")) {
			isError = false;
		} else if (currentValidateEmailResponse.contains("\"ValidationId\":3}]}")) {
			isError = true;
			mMsg += "*" + getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_EmailWrongFormatMessage) + "\n";
		} else if (currentValidateEmailResponse.contains("\"ValidationId\":10}]}")) {
			isError = true;
			mMsg += "*" + getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_EmailNotAvailableMessage) + "\n";
		} else if (currentValidateEmailResponse.startsWith("{\"ValidateEmailResult\":[]}")) {
			isError = true;
			mIsFormValid = true;
		}

		validateOthers();
	}

	/**
	 * Last step: checks date of birth, country and terms locally, then either submits or shows the
	 * collected messages. A form that failed before still runs these checks so the alert lists
	 * every problem.
	 */
	private void validateOthers() {
		// Date of birth
		String dob = (mDobText != null) ? mDobText.getText().toString() : null;
		// the date is sent as the picker set it; a text without it counts as empty
		if (dob == null || dob.equals("") || mDate == null) {
			mMsg += "*" + getString(R.string.Textbox_Dateofbirth) + " " + getString(R.string.ip_FieldIsEmptyMessage) + "\n";
			mIsFormValid = false;
		}
		// Country
		String country;
		// A country counts only when the index is inside the loaded list; with no list loaded or
		// the initial -1 it is treated as empty.
		if (mCountrySelected >= 0 && mCountryList != null && mCountrySelected < mCountryList.length) {
			country = mCountryList[mCountrySelected];
		} else {
			country = null;
		}
		if (country == null || country.equals("")) {
			mMsg += "*" + getString(R.string.ip_LoginCountry) + " " + getString(R.string.ip_FieldIsEmptyMessage) + "\n";
			mIsFormValid = false;
		}
		// TOS
		if (!mAcceptedTos) {
			mMsg += "*" + getString(R.string.ip_LoginToS) + " " + getString(R.string.ip_ToSAcceptedMessage) + "\n";
			mIsFormValid = false;
		}

		// ---Form Valid?---
		if (mIsFormValid) {
			// Reaching here valid means username, password and email all passed on the server and
			// every local check passed.
			submitCreateExternalAccount();
		} else {
			// If the form failed without any specific message, for example after an HTML or null
			// server reply, a generic line is used so the alert is never blank.
			if (isEmpty(mMsg)) {
				mMsg = "*" + getString(R.string.ip_CreateAccountButton) + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + "\n";
			}
			alertError(R.string.ip_InfoTitle, mMsg);
		}
	}

	/**
	 * Second step of the chain. Empty password, empty confirmation and a mismatch each add a line;
	 * the mismatch text fills its %1$s and %2$s slots with the two typed values.
	 */
	private void validatePassword() {
		// Empty Password
		if (isEmpty(mPassword)) {
			mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + getString(R.string.ip_FieldIsEmptyMessage) + "\n";
			mIsFormValid = false;
		}

		// Empty Confirm password
		if (isEmpty(mConfirmPassword)) {
			mMsg += "*" + getString(R.string.Textbox_Confirmpassword) + " " + getString(R.string.ip_FieldIsEmptyMessage) + "\n";
			mIsFormValid = false;
		}

		// Same Password
		if (!mPassword.equals(mConfirmPassword)) {
			String msgPasswordsDontMatch = getString(R.string.ip_PasswordAndConfirmPasswordNotIdenticalMessage);
			msgPasswordsDontMatch = msgPasswordsDontMatch.replace("%1$s", mPassword).replace("%2$s", mConfirmPassword);

			mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + msgPasswordsDontMatch + "\n";
			mIsFormValid = false;
		}

		// ---Form Valid?---
		if (mIsFormValid) {
			// Only a form still valid here asks the server; otherwise control moves to
			// validateEmail, so its checks and messages still run.
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			this.mSignupService.validatePassword(mUsername, mPassword);
		} else {
			this.validateEmail();
		}
	}

	/**
	 * Sets mIsFormValid true only when the reply starts with an empty ValidatePasswordResult list.
	 * Validation id 2 adds a wrong-format line and id 7 a username-inside-password line; every
	 * reply then continues to validateEmail.
	 */
	private void validatePasswordResponse(Object response) {
		boolean isError = false;
		mIsFormValid = false;
		String currentValidatePasswordResponse = (String) response;

		if (currentValidatePasswordResponse == null) {
			isError = false;
		} else if (currentValidatePasswordResponse.startsWith("<!DOCTYPE HTML")) {
			isError = false;
		} else if (currentValidatePasswordResponse.startsWith("{\"ErrorNumber\":")) {
			isError = true;
			this.mMsg += "*" + mPassword + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + "\n";
		} else if (currentValidatePasswordResponse.startsWith("{\"ValidatePasswordResult\":null}")) {
			isError = true;
		} else if (currentValidatePasswordResponse.startsWith("(null)")) {
			isError = false;
		} else if (currentValidatePasswordResponse.contains("\"ValidationId\":2}]}")) {
			isError = true;
			this.mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + getString(R.string.ip_PasswordWrongFormatMessage) + "\n";
		} else if (currentValidatePasswordResponse.contains("\"ValidationId\":7}]}")) {
			isError = true;
			String msgUsernameWithinPassword = getString(R.string.ip_UsernameWithinPasswordMessage).replace("%1$s",
					getString(R.string.ip_LoginUsername));
			this.mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + msgUsernameWithinPassword + "\n";
		} else if (currentValidatePasswordResponse.startsWith("{\"ValidatePasswordResult\":[]}")) {
			isError = true;
			this.mIsFormValid = true;
		}

		validateEmail();
	}

	/**
	 * First server step. Validation ids are matched with a closing }]}} because the reasons list
	 * sits inside the ValidateUsernameResult object; id 0 is wrong format, 9 a restricted word, 8
	 * not available. Only the exact empty suggestions and reasons reply sets the form valid.
	 */
	private void validateUserNameResponse(Object response) {
		boolean isError = false;
		this.mIsFormValid = false;
		String currentValidateUserNameResponse = (String) response;

		if (currentValidateUserNameResponse == null) {
			isError = false;
		} else if (currentValidateUserNameResponse.startsWith("<!DOCTYPE HTML")) {
			isError = false;
		} else if (currentValidateUserNameResponse.startsWith("{\"ErrorNumber\":")) {
			isError = true;
			this.mMsg += "*" + mUsername + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + "\n";
		} else if (currentValidateUserNameResponse.startsWith("{\"ValidateUsernameResult\":null}")) {
			isError = true;
		} else if (currentValidateUserNameResponse.startsWith("(null)")) {
			isError = false;
		} else if (currentValidateUserNameResponse.contains("\"ValidationId\":0}]}}")) {
			isError = true;
			this.mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_UsernameWrongFormatMessage) + "\n";
		} else if (currentValidateUserNameResponse.contains("\"ValidationId\":9}]}}")) {
			isError = true;
			this.mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_RestrictedWordMessage) + "\n";
		} else if (currentValidateUserNameResponse.contains("\"ValidationId\":8}]}}")) {
			isError = true;
			String msgUsernameNotAvailable = getString(R.string.ip_UsernameNotAvailableMessage);
			// Without suggestions, the message is cut before its parenthesis and the space before
			// it: a template "Taken (try %1$s, %2$s, %3$s)" becomes "Taken".
			int pIndex = msgUsernameNotAvailable.indexOf('(');
			if (pIndex > 0) {
				msgUsernameNotAvailable = msgUsernameNotAvailable.substring(0, pIndex - 1);
			}
			try {
				JSONObject jsonObj = new JSONObject(currentValidateUserNameResponse);
				if (jsonObj != null && !jsonObj.isNull("ValidateUsernameResult")) {
					jsonObj = (JSONObject) jsonObj.get("ValidateUsernameResult");
					if (jsonObj != null && !jsonObj.isNull("Suggestions")) {
						JSONArray jsonArr = jsonObj.getJSONArray("Suggestions");
						// Only with at least three suggestions is the full template used, with its
						// three slots filled from the first three entries; a parse failure keeps
						// the shortened text.
						if (jsonArr != null && jsonArr.length() >= 3) {
							msgUsernameNotAvailable = getString(R.string.ip_UsernameNotAvailableMessage);
							msgUsernameNotAvailable = msgUsernameNotAvailable.replace("%1$s", jsonArr.getString(0))
									.replace("%2$s", jsonArr.getString(1)).replace("%3$s", jsonArr.getString(2));
						}
					}
				}
			} catch (Exception e) {
				// keep the message without suggestions
			}

			this.mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + msgUsernameNotAvailable + "\n";
		} else if (currentValidateUserNameResponse
				.startsWith("{\"ValidateUsernameResult\":{\"Suggestions\":[],\"ValidationFailedReasons\":[]}}")) {
			isError = true;
			this.mIsFormValid = true;
		}

		// Every username reply, good or bad, continues to the password step.
		this.validatePassword();
	}

	/**
	 * Needs the view to exist; marks the terms as accepted for validateOthers and changes the
	 * button label.
	 */
	public void acceptTOS() {
		Button b = ((Button) getView().findViewById(R.id.tosBtn));
		b.setText(R.string.ip_ToSAccepted);
		mAcceptedTos = true;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the link data from the arguments set by the one-argument constructor, which
		// covers a fragment the platform recreated.
		if (getArguments() != null)
			mLinkData = (LinkData) getArguments().getSerializable("fbObject");
	}

	/**
	 * Wires the submit, date and terms buttons, pre-fills the email from the link data, and starts
	 * loading the country list behind a non-cancelable progress dialog.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_createaccount, container, false);
		((Button) view.findViewById(R.id.submitBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateForm();
			}
		});

		mDobText = ((EditText) view.findViewById(R.id.dobTxt));
		ImageButton b = ((ImageButton) view.findViewById(R.id.dobBtn));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment fragment = new DatePickerFragment();
				fragment.setListener(CreateAccountWithFBFragment.this);
				fragment.show(getFragmentManager(), "datePicker");
			}

		});

		Button tosBtn = ((Button) view.findViewById(R.id.tosBtn));
		tosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
				intent.putExtra("actionState", "LOAD_TOS");
				intent.putExtra("subState", "CreateAccount");

				// Started through the activity, so the terms result is delivered to the activity's
				// onActivityResult, not to this fragment.
				getActivity().startActivityForResult(intent, 0);
			}
		});

		EditText emailText = (EditText) view.findViewById(R.id.emailTxt);
		// mLinkData must be set by this point; a null email leaves the field as laid out.
		if (mLinkData.email != null) {
			emailText.setText(mLinkData.email);
		}

		SignupService signUpService = new SignupService();
		signUpService.setCallback(new ServiceResponse() {

			public void onTaskComplete(String currentCreateAccountResponse, Object signUpResponse) {
				progressDismiss();
				// The reply is a list whose first entry holds country names and second the
				// matching codes at the same positions; any other status shows the network or
				// login error.
				if (currentCreateAccountResponse.equals("VALID") && signUpResponse != null) {
					ArrayList<Object> list = (ArrayList<Object>) signUpResponse;
					ArrayList<String> countries = ((ArrayList<String>) list.get(0));

					if (countries != null && countries.size() > 0) {
						/* Country List */
						mCountryList = new String[countries.size()];

						/* Country Code */
						mCountryCode = (ArrayList<String>) list.get(1);
						// Names are copied into mCountryList so validateOthers and
						// showCountryDialog can index them by mCountrySelected.
						countries.toArray(mCountryList);
						Spinner spinner = (Spinner) view.findViewById(R.id.countryBtn);
						ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mCountryList);

						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(dataAdapter);
						spinner.setOnItemSelectedListener(CreateAccountWithFBFragment.this);
						spinner.setSelection(-1);
					}
				} else {
					alertError(true);
				}
			}
		});

		// Uses the device's system locale language, such as "en", not the app's resources, to ask
		// for country names.
		String language = Resources.getSystem().getConfiguration().locale.getLanguage();
		signUpService.getCountryList(language);

		// Created after the country request starts; progressDismiss checks for null, so an early
		// reply does not fail.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.incrementProgressBy(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.ip_Loading));
		mProgressDialog.show();

		return view;
	}

	/**
	 * DatePicker months start at zero, as Calendar's do, so month passes through unchanged; the
	 * time of day stays that of the moment of picking and so ends up in the millis sent.
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (mDobText == null) {
			return;
		}
		mDate = Calendar.getInstance();
		mDate.set(Calendar.YEAR, year);
		mDate.set(Calendar.MONTH, month);
		mDate.set(Calendar.DAY_OF_MONTH, day);
		DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
		mDobText.setText(df.format(mDate.getTime()));
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner position indexes both the country names and the country codes.
		mCountrySelected = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	};

	public void onResume() {
		super.onResume();
	}

	public void setLinkData(LinkData linkData) {
		this.mLinkData = linkData;
	}

	/**
	 * Starts a submit: resets mMsg and mIsFormValid, reads every field, creates fresh services,
	 * and installs the callback that carries the chain from one step to the next.
	 */
	public void validateForm() {
		View parent = getView();

		// Init Fields
		mMsg = "";
		mIsFormValid = false;
		final EditText usernameText = (EditText) parent.findViewById(R.id.usernameTxt);
		EditText passwordText = (EditText) parent.findViewById(R.id.passwordTxt);
		EditText confirmText = (EditText) parent.findViewById(R.id.confirmPasswordTxt);
		EditText emailText = (EditText) parent.findViewById(R.id.emailTxt);

		// Get data
		mUsername = usernameText.getText().toString();
		mPassword = passwordText.getText().toString();
		mConfirmPassword = confirmText.getText().toString();
		mEmail = emailText.getText().toString();
		mUpdatedOptIn_1 = (((CheckBox) parent.findViewById(R.id.checkContent1)).isChecked());
		mUpdatedOptIn_2 = (((CheckBox) parent.findViewById(R.id.checkContent2)).isChecked());

		// Init services
		this.mSignupService = new SignupService();
		this.mAuthenticationService = new AuthenticationService();

		// Validation Chain 0) Validate Username
		mSignupService.setCallback(new ServiceResponse() {

			@Override
			public void onTaskComplete(String signUpResponseStatus, Object currentResponseMap) {
				// On SIGNUP_VALID the external login runs first and its result is ignored; the
				// creation reply is then shown through submitCreateExternalAccountResponse. Any
				// status not listed restarts at the password step.
				if (signUpResponseStatus.equals("SIGNUP_VALID")) {

					// Validation Chain 4) Login
					mAuthenticationService.setCallback(new AuthenticationServiceResponse() {

						@Override
						public void onTaskComplete(String currentLoginResponse, Map<String, Object> loginMap) {
							submitCreateExternalAccountResponse(currentResponseMap);
						}
					});
					// Uses the external token held in the link data, not the typed credentials.
					mAuthenticationService.loginExternal(mLinkData.token);
				} else if (signUpResponseStatus.equals("SIGNUP_FAILED")) {
					submitCreateExternalAccountResponse(currentResponseMap);
				} else if (signUpResponseStatus.equals("VALIDATION_USERNAME")) {
					validateUserNameResponse(currentResponseMap);
				} else if (signUpResponseStatus.equals("VALIDATION_PASSWORD")) {
					validatePasswordResponse(currentResponseMap);
				} else if (signUpResponseStatus.equals("VALIDATION_EMAIL")) {
					validateEmailResponse(currentResponseMap);
				} else {
					validatePassword();
				}
			}
		});

		// An empty username skips the server check and goes straight to the password step with
		// mIsFormValid still false, so no further server validation happens.
		if (isEmpty(mUsername)) {
			mMsg = "*" + getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_FieldIsEmptyMessage) + "\n";
			validatePassword();
		} else {
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			this.mSignupService.validateUsername(mUsername);
		}
	}
}
