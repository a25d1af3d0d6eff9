package com.seldato.services;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.ServiceResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all the sign up data matters - mainly creating an Uplay account and validating user input parameters.
 *
 */
public class SignupService {
	
	/**
	 * createAndLink uses this without a null check, so it must be set before that call. The other
	 * request methods send nothing while it is null.
	 */
	private ServiceResponse mUplayCallback;
	
	/**
	 * Method for creating an Uplay account
	 * @param xmlData request body sent to the service
	 */
	public void createAndLink(String xmlData) {

		UplayData uplayData = UplayData.INSTANCE;
		// The body is sent as given, under a JSON content type.
		String url = uplayData.publicSignupServiceUrl + "CreateAndLink";

		HttpRequest request = new HttpRequest(url);
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setHttpHeader("User-Agent", "Uplay-iPhone");
		request.setmRequestBody(xmlData);
		request.setmCallback(new HttpResponse() {
			@Override
			public void onTaskComplete(String result) {
				// Any non-empty response counts as success, including one starting with "Error";
				// only null or empty reports "SIGNUP_FAILED".
				if (result != null && result.length() > 0) {
					mUplayCallback.onTaskComplete("SIGNUP_VALID", result);
				}else{
					mUplayCallback.onTaskComplete("SIGNUP_FAILED", null);
				}
			}
		});
		request.enableFullResponseFlag();
		request.execute();
	}
	
	
	/**
	 * Method for getting list of countries allowed across its services.
	 * The list is delivered to the callback only; nothing is requested when no callback is set.
	 *
	 * @param result not used
	 * @return always null
	 */
	public ArrayList<Object> getCountryList(final String result) {
		
		UplayData uplayData = UplayData.INSTANCE;
		// This runs before deviceLanguage is read, so the query uses the value as it stands after
		// the call.
		uplayData.setLocale();
		String urlParameters = "GetAllCountries?languageCode=" + uplayData.deviceLanguage;
		final String fullUrl = uplayData.publicSignupServiceUrl + urlParameters;
		
		if(mUplayCallback != null)
		{
			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			
			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						
						// ListDataCountry stays null if the JSON cannot be parsed, so the callback
						// then receives "INVALID" with null.
						JSONArray Jarray = null;
						ArrayList ListDataCountry = null;
						try {
							
							Jarray = new JSONArray(result);
							ArrayList ListDataName = new ArrayList();
							ArrayList ListDataCode = new ArrayList();
							
							for (int i = 0; i < Jarray.length(); i++) {
								
								JSONObject c = Jarray.getJSONObject(i);
								
								// Names and codes are added independently. Index i of the two
								// lists refers to the same country only when every entry has both
								// fields.
								if (!c.isNull("Name")) {
									String name = c.getString("Name");
									ListDataName.add(name);
								}
								
								if (!c.isNull("Code")) {
									String countryCode = c.getString("Code");
									ListDataCode.add(countryCode);
								}
							}
							
							// first element: country names, second element: country codes
							ListDataCountry = new ArrayList<Object>();
							ListDataCountry.add(ListDataName);
							ListDataCountry.add(ListDataCode);
							
						} catch (JSONException e) {
						}
						
						mUplayCallback.onTaskComplete(ListDataCountry != null ? "VALID" : "INVALID", ListDataCountry);
					} else {
						mUplayCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			request.execute();
		}
		return null;
	}
	
	
	public static SignupService getInstance() {
		return null;
	}
	
	
	/**
	 * Method to set a server response
	 * @param uplayCallback callback receiving the service results
	 */
	public void setCallback(ServiceResponse uplayCallback) {
		this.mUplayCallback = uplayCallback;
	}
	
	/**
	 * String.valueOf turns null into the text "null", which is then sent. For example, "a b&c"
	 * encodes to "a+b%26c". UTF-8 is always available in Java, so the catch is not expected to
	 * run.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	/**
	 * Method for validate email address entered through sign up form.
	 * The response is delivered to the callback only.
	 * 
	 * @param email E-mail address entered
	 * @return always null
	 */
	public Map<String, Object> validateEmail(String email) {
		
		UplayData uplayData = UplayData.INSTANCE;
		String urlParameters = "ValidateEmail?email=" + encodeQueryValue(email);
		final String fullUrl = uplayData.publicSignupServiceUrl + urlParameters;
		if(mUplayCallback != null)
		{
			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			
			request.setmCallback(new HttpResponse() {
				
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						// Success and failure share one status; failure is signalled only by a
						// null result.
						mUplayCallback.onTaskComplete("VALIDATION_EMAIL", result);
					} else{
						mUplayCallback.onTaskComplete("VALIDATION_EMAIL", null);
					}
				}
			});
			request.enableFullResponseFlag();
			request.execute();
		}
		return null;
	}
	
	/**
	 * Method for validate password entered through sign up form.
	 * The response is delivered to the callback only.
	 * 
	 * @param username User name entered
	 * @param password Password entered
	 * @return always null
	 */
	public Map<String, Object> validatePassword(String username, String password) {

		UplayData uplayData = UplayData.INSTANCE;
		// Both values are encoded, password first, then userName.
		String urlParameters = "ValidatePassword?password=" + encodeQueryValue(password) + "&userName=" + encodeQueryValue(username);
		final String fullUrl = uplayData.publicSignupServiceUrl + urlParameters;
		if(mUplayCallback != null)
		{
			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			
			request.setmCallback(new HttpResponse() {
				
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						mUplayCallback.onTaskComplete("VALIDATION_PASSWORD", result);
					} else {
						mUplayCallback.onTaskComplete("VALIDATION_PASSWORD", null);
					}
				}
			});
			request.enableFullResponseFlag();
			request.execute();
		}
		return null;
	}
	
	/**
	 * Method for validate username entered through sign up form.
	 * The response is delivered to the callback only.
	 * 
	 * @param username Username entered
	 * @return always null
	 */
	public Map<String, Object> validateUsername(String username) {
		
		UplayData uplayData = UplayData.INSTANCE;
		String urlParameters = "ValidateUsername?username=" + encodeQueryValue(username);
		final String fullUrl = uplayData.publicSignupServiceUrl + urlParameters;
		
		if(mUplayCallback != null)
		{
			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("GET");
			request.setHttpHeader("Content-Type", "text/xml");
			
			request.setmCallback(new HttpResponse() {
				
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						mUplayCallback.onTaskComplete("VALIDATION_USERNAME", result);
					} else{
						mUplayCallback.onTaskComplete("VALIDATION_USERNAME", null);
					}
				}
			});
			request.enableFullResponseFlag();
			request.execute();
		}
		return null;
	}
}
