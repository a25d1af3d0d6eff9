package com.seldato.services;

import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.ProfileServiceParser;
import com.seldato.services.responses.ProfileServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class implements the Uplay profile services:<br/>
 * <ul>
 * <li>Account balance</li>
 * <li>User's counts</li>
 * <li>Global stats</li>
 * <li>Friends</li>
 * <li>Unit history</li>
 * <li>User data</li>
 * </ul>
 * When a callback is set, requests run asynchronously and results are delivered to it;
 * otherwise requests run synchronously and results are returned.
 */
public class ProfileService {

	/**
	 * One parser instance is shared by every request of this service, including the asynchronous
	 * response handlers.
	 */
	private ProfileServiceParser mProfileParser = new ProfileServiceParser();
	/**
	 * This field picks the mode of every request method. When it is null, requests run
	 * synchronously and return their results. When it is set, requests run asynchronously, results
	 * go only to this callback, and the method returns null.
	 */
	private ProfileServiceResponse mProfileServiceCallback;


	public ProfileService() {}


	/**
	 * This method returns the current value of the user's units.
	 *
	 * @param userId unique identification of the user.
	 * @param sessionToken token, used for authenticating the user during his active session.
	 * @return user's units' value.
	 */
	public String getAccountBalance(String userId, String sessionToken) {

		UplayData uplayData = UplayData.INSTANCE;
		String url = uplayData.generalServiceUrl + userId + "/Accounts/Balance/";

		if(mProfileServiceCallback == null) {
			HttpRequestSync httpRequest = new HttpRequestSync(url);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);
			// This is called directly rather than through execute(), so the response is available
			// as the return value.
			String response = httpRequest.doInBackground();
			// A null response or one starting with "Error" counts as failure; the method then
			// falls through and returns null.
			if (response != null && !response.startsWith("Error")) {
				ArrayList<HashMap<String, String>> parseBalanceResponse = mProfileParser.parseGetCounts(response);
				// Only the first parsed entry's "Units" value is returned. A null or empty parse
				// result yields "0" rather than null.
				return ((parseBalanceResponse != null && parseBalanceResponse.size() > 0) ? parseBalanceResponse.get(0).get("Units").toString() : "0");
			}
		}
		else {
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			// The handler reads mProfileServiceCallback when the response arrives, not when the
			// request is made, so the callback must still be set at that point.
			httpRequest.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						ArrayList<HashMap<String, String>> parseBalanceResponse = mProfileParser.parseGetCounts(result);
						// Same "0" default as the synchronous path, reported with status "VALID".
						mProfileServiceCallback.onTaskComplete("VALID", (parseBalanceResponse != null && parseBalanceResponse.size() > 0) ? parseBalanceResponse.get(0).get("Units").toString() : "0");
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			httpRequest.execute();
		}
		// Reached on failure in synchronous mode and always in asynchronous mode, so a null return
		// does not tell the two apart.
		return null;
	}
	/**
	 * This method returns the user's all counts.
	 *
	 * @param userId unique identification of the user.
	 * @param sessionToken token, used for authenticating the user during his active session.
	 * @return all counts data.
	 */
	public ProfileData.AllCounts getCounts(String userId, String sessionToken) {

		UplayData uplayData = UplayData.INSTANCE;
		String url = uplayData.generalServiceUrl + "GetAllCounts/" + userId + "/";

		if(mProfileServiceCallback == null) {
			HttpRequestSync httpRequest = new HttpRequestSync(url);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);
			String response = httpRequest.doInBackground();
			if (response != null && !response.startsWith("Error")) {
				ProfileData.AllCounts allCounts = mProfileParser.parseAllCounts(response);
				if (allCounts != null){
					// countAll() runs on the parsed result before it is handed out, in both modes.
					allCounts.countAll();
				}
				// This may be null when parsing yields nothing, even though the request itself
				// succeeded.
				return allCounts;
			}
		} else {
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			httpRequest.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						ProfileData.AllCounts allCounts = mProfileParser.parseAllCounts(result);
						if (allCounts != null){
							allCounts.countAll();
						}
						mProfileServiceCallback.onTaskComplete("VALID", allCounts);
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			httpRequest.execute();
		}
		return null;
	}

	/**
	 * This method returns the all counts of the user's friend.
	 *
	 * @param userId unique identification of the user.
	 * @param friendId unique identification of the user's friend.
	 * @param sessionToken token, used for authenticating the user during his active session.
	 * @return all counts data.
	 */
	public ProfileData.AllCounts getFriendCounts(String userId, String friendId, String sessionToken) {

		UplayData uplayData = UplayData.INSTANCE;
		// Same endpoint as getCounts, with the friend passed as the subjectId query parameter. For
		// example, user "u1" and friend "f1" give "GetAllCounts/u1/?subjectId=f1".
		String url = uplayData.generalServiceUrl + "GetAllCounts/" + userId + "/?subjectId=" + friendId;

		if(mProfileServiceCallback == null) {
			HttpRequestSync httpRequest = new HttpRequestSync(url);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);
			String response = httpRequest.doInBackground();
			if (response != null && !response.startsWith("Error")) {
				ProfileData.AllCounts allCounts = mProfileParser.parseAllCounts(response);
				if (allCounts != null){
					allCounts.countAll();
				}
				// The raw response is logged only after parsing, and only on success.
				LogUplay.d("getfriendAllcounts",response);

				return allCounts;
			}
		}
		else {
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			httpRequest.setmCallback(new HttpResponse() {

				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						LogUplay.d("callback - getfriendAllcounts",result);
						ProfileData.AllCounts allCounts = mProfileParser.parseAllCounts(result);
						if (allCounts != null) {
							allCounts.countAll();
						}
						mProfileServiceCallback.onTaskComplete("VALID", allCounts);
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			httpRequest.execute();
		}
		return null;
	}

	/**
	 * This method returns user's or his friends' games global stats.
	 *
	 * @param userId unique identification of the user.
	 * @param sessionToken token, used for authenticating the user during his active session.
	 * @param friends list of user ids whose global stats are requested.
	 * @param isUser passed to the parser, tells whether the stats are the user's own.
	 * @return user's or friends' global stats.
	 */
	public ArrayList<HashMap<String, String>> getGlobalStats(String userId, String sessionToken, String[] friends, boolean isUser) {
		UplayData uplayData = UplayData.INSTANCE;

		// This is called before deviceLocale is read, so the URL uses the value as it stands after
		// the call.
		uplayData.setLocale();
		// For example, userId "u1" gives "GetShareUsersGlobalStats/u1/1/<locale>/".
		String urlParameters = "GetShareUsersGlobalStats/" + userId + "/1/" + uplayData.deviceLocale + "/";
		final String fullUrl = uplayData.generalServiceUrl + urlParameters;

		// The body is built once before the mode check, so both paths send the same XML.
		final String xmlData = getGlobalStatsBodyXML(friends);

		if(mProfileServiceCallback == null) {
			HttpRequestSync request = new HttpRequestSync(fullUrl);
			request.setmHttpMethod("POST");
			request.setHttpHeader("Token", sessionToken);
			request.setHttpHeader("Content-Type", "text/xml");
			request.setmRequestBody(xmlData);
			String response = request.doInBackground();

			if (response != null && !response.startsWith("Error")) {
				return mProfileParser.parseGlobalStats(response, userId, isUser);
			}
		}
		else {
			HttpRequest httpRequest = new HttpRequest(fullUrl);
			httpRequest.setmHttpMethod("POST");
			httpRequest.setHttpHeader("Token", sessionToken);
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setmRequestBody(xmlData);

			httpRequest.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						// userId and isUser are used inside the anonymous class without being
						// declared final, so they must stay effectively final.
						mProfileServiceCallback.onTaskComplete("VALID", mProfileParser.parseGlobalStats(result, userId, isUser));
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});
			httpRequest.execute();
		}
		return null;
	}

	/**
	 * This method creates the data format to be provided in the global stats XML request.
	 *
	 * @param friends list of user ids whose global stats are requested.
	 * @return xml formatted data for the global stats request.
	 */
	public String getGlobalStatsBodyXML(String[] friends) {
		// Each id becomes one UserClient element, in array order. An empty array gives the root
		// element with no children, and a null array throws NullPointerException.
		String body = "<ArrayOfUserClient xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://schemas.datacontract.org/2004/07/Ubisoft.Uplay.UplayShare.Services.Contracts.Client\">";
		// For example, {"a","b"} adds
		// "<UserClient><UserId>a</UserId></UserClient><UserClient><UserId>b</UserId></UserClient>"
		// inside the root.
		for (int i = 0; i < friends.length; i++)
			body += "<UserClient><UserId>" + friends[i] + "</UserId></UserClient>";
		body += "</ArrayOfUserClient>";

		return body;
	}

	/**
	 * This method returns the {@link ProfileServiceResponse} instance previously set.
	 *
	 * @return profile service callback.
	 */
	public ProfileServiceResponse getProfileServiceCallback() {
		return mProfileServiceCallback;
	}

	/**
	 * This method returns the share users linked to the given external account ids.
	 *
	 * @param friendsExternalIds array of external account ids.
	 * @param token token, used for authenticating the user during his active session.
	 * @return list of share users linked to the external accounts.
	 */
	public ArrayList<HashMap<String, String>> getShareUsersAccounts(String[] friendsExternalIds, String token) {

		UplayData uplayData = UplayData.INSTANCE;
		// The path ends in the fixed segment "IPHONE" regardless of the running device.
		String fullUrl = uplayData.generalServiceUrl + "GetShareUsersAccounts/IPHONE";
		String body = "";
		// Child elements are built first and wrapped in the root afterwards. An empty array yields
		// a root with no children.
		int numOfElements = friendsExternalIds.length;
		for (int index = 0; index < numOfElements; index++) {
			body += "<ExternalAccountClient>" + "<ExternalAccountId>" + friendsExternalIds[index] + "</ExternalAccountId>"
					+ "</ExternalAccountClient>";
		}

		body = "<ArrayOfExternalAccountClient xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://schemas.datacontract.org/2004/07/Ubisoft.Uplay.UplayShare.Services.Contracts.Client\">"
				+ body + "</ArrayOfExternalAccountClient>";

		if(mProfileServiceCallback == null) {
			HttpRequestSync request = new HttpRequestSync(fullUrl);
			request.setmHttpMethod("POST");
			request.setHttpHeader("User-Agent", "Uplay-iPhone");
			request.setHttpHeader("ClientChannel", uplayData.clientChannel);
			request.setHttpHeader("Content-Type", "text/xml");
			request.setHttpHeader("Token", token);
			request.setmRequestBody(body);
			String response = request.doInBackground();
			if (response != null && !response.startsWith("Error")) {
				// A fresh parser is used here instead of mProfileParser.
				ProfileServiceParser parser = new ProfileServiceParser();
				return parser.parseShareUserResult(response);
			}
		} else {
			HttpRequest request = new HttpRequest(fullUrl);
			request.setmHttpMethod("POST");
			request.setHttpHeader("User-Agent", "Uplay-iPhone");
			request.setHttpHeader("ClientChannel", uplayData.clientChannel);
			request.setHttpHeader("Content-Type", "text/xml");
			request.setHttpHeader("Token", token);
			request.setmRequestBody(body);

			request.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						ProfileServiceParser parser = new ProfileServiceParser();
						ArrayList<HashMap<String, String>> shareListUser = parser.parseShareUserResult(result);
						// Unlike the other methods, the status argument is the raw response body,
						// and failure reports "Error" rather than "INVALID". Callers must not test
						// for "VALID" here.
						mProfileServiceCallback.onTaskComplete(result, shareListUser);
					} else {
						mProfileServiceCallback.onTaskComplete("Error", null);
					}
				}
			});
			request.execute();
		}
		return null;
	}

	/**
	 * This method returns the unit history, including gifts.
	 *
	 * @param unitId identification used as the first path segment of the history request.
	 * @param sessionToken token, used for authenticating the user during his active session.
	 * @return list of the unit's history.
	 */
	public ArrayList<HashMap<String, String>> getUnitHistory(String unitId, String sessionToken) {

		UplayData uplayData = UplayData.INSTANCE;
		uplayData.setLocale();
		// For example, unitId "7" gives "7/History/<locale>/?includeGifts=true", so gifts are
		// always included.
		String urlParameters = unitId + "/History/" + uplayData.deviceLocale + "/?includeGifts=true";
		final String fullUrl = uplayData.generalServiceUrl + urlParameters;

		if(mProfileServiceCallback == null) {
			HttpRequestSync httpRequest = new HttpRequestSync(fullUrl);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			String stringResult = httpRequest.doInBackground();
			if (stringResult != null && !stringResult.startsWith("Error")) {
				return mProfileParser.parseUnitHistory(stringResult);
			}
		} else {

			HttpRequest httpRequest = new HttpRequest(fullUrl);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			httpRequest.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						mProfileServiceCallback.onTaskComplete("VALID", mProfileParser.parseUnitHistory(result));
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});

			httpRequest.execute();
		}
		return null;
	}

	/**
	 * This method returns User's info.
	 *
	 * @param userId unique identification of the user.
	 * @param sessionToken token, used for authenticating the user during his active session.
	 * @return User's info.
	 */
	public ArrayList<HashMap<String, String>> getUserData(String userId, String sessionToken) {

		UplayData uplayData = UplayData.INSTANCE;
		// For example, userId "u1" gives base URL + "u1/".
		final String fullUrl = uplayData.generalServiceUrl + userId + "/";

		if(mProfileServiceCallback == null) {
			HttpRequestSync httpRequest = new HttpRequestSync(fullUrl);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			String stringResult = httpRequest.doInBackground();
			if (stringResult != null && !stringResult.startsWith("Error")) {
				return mProfileParser.parseUserResult(stringResult);
			}
		} else {

			HttpRequest httpRequest = new HttpRequest(fullUrl);
			httpRequest.setmHttpMethod("GET");
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setHttpHeader("Token", sessionToken);

			httpRequest.setmCallback(new HttpResponse() {
				@Override
				public void onTaskComplete(String result) {
					if (result != null && !result.startsWith("Error")) {
						ArrayList<HashMap<String, String>> userData = mProfileParser.parseUserResult(result);
						mProfileServiceCallback.onTaskComplete("VALID", userData);
					} else {
						mProfileServiceCallback.onTaskComplete("INVALID", null);
					}
				}
			});

			httpRequest.execute();
		}
		return null;
	}

	/**
	 * This method sets the service response instance.
	 *
	 * @param profileServiceCallback set a response
	 */
	public void setProfileServiceCallback(ProfileServiceResponse profileServiceCallback) {
		// Setting a callback switches all later calls of this instance to asynchronous mode;
		// setting null switches back to synchronous.
		this.mProfileServiceCallback = profileServiceCallback;
	}
}
