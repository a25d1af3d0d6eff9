/*
 * Fetches legal opt-ins (terms of use, privacy policy and opt-in key) from the ubiservices
 * policies endpoint, and terms of service text from the public signup service. Each getter checks
 * the callback field at call time. With no callback it blocks and returns the parsed value; with a
 * callback it runs asynchronously, reports "Success" with the parsed value or "INVALID" with null,
 * and returns null. A response that is null or starts with "Error" counts as a failure, and both
 * JSON parsers return null on malformed input.
 */
package com.seldato.services;

import com.seldato.general.UplayData;
import com.seldato.general.tos.LegalOptins;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.TOSServiceResponse;
import com.seldato.tools.LogUplay;

import org.json.JSONException;
import org.json.JSONObject;

public class TOSService {

	private TOSServiceResponse mTOSServiceCallback;

	/**
	 * This method should be used for reading the current terms of use and
	 * privacy policies.
	 *
	 * @return the legal optins when no callback is set, otherwise null.
	 */
	public LegalOptins getLegalOptins() {

		String urlParameters;
		LegalOptins legalOptinsFromServer = null;

		UplayData uplayData = UplayData.INSTANCE;
		String contentFormat = "plain";

		// The URL takes the form ubiServicesUrl + ubiServicesVersion + "/policies/" +
		// deviceCountry + "?contentFormat=plain&languageCode=" + deviceLanguage2, with the country
		// as the last path segment.
		urlParameters = uplayData.deviceCountry + "?" + "contentFormat=" + contentFormat + "&" + "languageCode="
				+ uplayData.deviceLanguage2;
		String policiesApi = "policies";
		String urlSubPolicies = uplayData.ubiServicesVersion + "/" + policiesApi + "/";

		String fullUrl = uplayData.ubiServicesUrl + urlSubPolicies + urlParameters;

		LogUplay.d("App id ", uplayData.gameGenomeId);

		// The mode is chosen once, here, so setting a callback later does not affect a request
		// that has already started.
		if (mTOSServiceCallback == null) {
			HttpRequestSync request = new HttpRequestSync(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);

			String jsonResult = request.doInBackground();

			if (jsonResult != null && !jsonResult.startsWith("Error")) {
				legalOptinsFromServer = parseLegalOptinsResponse(jsonResult);
			}
			// Returns null either when the request failed or when the JSON lacked one of the
			// required fields.
			return legalOptinsFromServer;
		} else {

			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);
			request.setmCallback(new HttpResponse() {

				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						LogUplay.d("getToS : - response", result);
						// The parser can still return null here, and the callback then gets
						// "Success" with a null value, so receivers must check the value and not
						// only the status.
						LegalOptins response = parseLegalOptinsResponse(result);
						mTOSServiceCallback.onTaskComplete("Success", response);
					} else {
						mTOSServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			request.execute();
		}
		return null;
	}

	/**
	 * This method returns the {@link TOSServiceResponse} instance previously set.
	 * 
	 * @return TOS service callback.
	 */

	public TOSServiceResponse getTOSServiceCallback() {
		return mTOSServiceCallback;
	}

	/**
	 * This method returns the terms of service content.
	 * 
	 * @return the terms of service when no callback is set (empty on error), otherwise null.
	 */
	public String getToS(String mail) {
		String urlParameters;
		String formattedToS = "";

		UplayData uplayData = UplayData.INSTANCE;


		final String countryCode = "?" + "countryCode=" + uplayData.deviceCountry + "&" + "languageCode="
				+ uplayData.deviceLanguage2 + "&" + "htmlVersion=false";
		// The mail value becomes the path segment before /getTOS, followed by the country,
		// language and htmlVersion=false query parameters.
		urlParameters = mail + "/getTOS" + countryCode;

		final String fullUrl = uplayData.publicSignupServiceUrl + urlParameters;


		if (mTOSServiceCallback == null) {
			HttpRequestSync request = new HttpRequestSync(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "application/json");

			String jsonResult = request.doInBackground();

			// formattedToS starts as "", so a failed request yields an empty string, while a body
			// that cannot be parsed yields null from parseTOSResponse.
			if (jsonResult != null && !jsonResult.startsWith("Error")) {
				formattedToS = parseTOSResponse(jsonResult);
			}
			return formattedToS;
		} else {

			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "application/json");

			request.setmCallback(new HttpResponse() {

				@Override

				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						LogUplay.d("getToS : - response", result);

						String response = parseTOSResponse(result);

						mTOSServiceCallback.onTaskComplete("Success", response);
					} else {
						mTOSServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			request.execute();
		}
		return null;
	}

	/**
	 * All three string fields are required: if any one is missing, a JSONException discards the
	 * whole object and null is returned instead of a partly filled LegalOptins.
	 */
	public LegalOptins parseLegalOptinsResponse(String result) {
		LegalOptins legalOptins = null;
		try {
			JSONObject _result = new JSONObject(result);

			String termOfUseContent = _result.getString("termOfUseContent");
			String privacyPolicyContent = _result.getString("privacyPolicyContent");
			String legalOptinsKey = _result.getString("legalOptinsKey");

			legalOptins = new LegalOptins();
			legalOptins.setTermOfUseContent(termOfUseContent);
			legalOptins.setPrivacyPolicyContent(privacyPolicyContent);
			legalOptins.setLegalOptinsKey(legalOptinsKey);

		} catch (JSONException ex) {
			legalOptins = null;
		}
		return legalOptins;
	}

	/**
	 * Reads Content nested inside GetTOSResult. Invalid JSON, or a missing object or field at
	 * either level, leaves msg null.
	 */
	public String parseTOSResponse(String jsonString) {

		JSONObject result;
		String msg = null;
		try {
			result = new JSONObject(jsonString);
			JSONObject tos = result.getJSONObject("GetTOSResult");
			msg = tos.getString("Content");
		} catch (JSONException e) {
		}
		return msg;
	}

	/**
	 * This method sets the service response instance.
	 * 
	 * @param tosServiceCallback callback receiving the service results
	 */
	public void setTOSServiceCallback(TOSServiceResponse tosServiceCallback) {
		this.mTOSServiceCallback = tosServiceCallback;
	}
}
