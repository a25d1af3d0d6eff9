/*
 * Wraps the friend-related web calls: searching profiles, looking up accounts and user names,
 * linking accounts, and sending, accepting, cancelling, declining and listing friendships. Each
 * public method builds its route from configuration on the shared data INSTANCE and sets its
 * headers, then picks a mode on every call: with no callback it waits for the response string from
 * HttpRequestSync.doInBackground and returns a parsed value, otherwise it starts an HttpRequest
 * and reports through the callback, returning null or false at once. A response that is null or
 * starts with "Error" counts as a failure in every method except requestFriendship, which instead
 * fails when the body does not parse as JSON or carries "failures". Callbacks must be set before
 * the call they should govern.
 */
package com.seldato.services;

import android.app.Activity;
import android.content.SharedPreferences;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.FriendsServiceParser;
import com.seldato.services.responses.FriendsServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsService {

    /**
     * When non-null, every method except searchNameOnPlatform and
     * getRelationshipsWithPresenceByToken runs asynchronously and reports "VALID" or "INVALID"
     * plus an optional value through this callback.
     */
    private ServiceResponse mServiceCallback;

    /**
     * When non-null, searchNameOnPlatform and getRelationshipsWithPresenceByToken run
     * asynchronously and hand this callback the raw response with its parsed list, or "Error" with
     * null.
     */
    private FriendsServiceResponse mFriendsServiceCallback;

    /**
     * Only getUsername uses this shared parser; the search and friend-list paths create a new
     * FriendsServiceParser for each response.
     */
    private FriendsServiceParser mParser = new FriendsServiceParser();

    /**
     * Builds a JSON array of quoted strings for a request body, inserting each id as given;
     * {"1","2"} gives ["1","2"] and an empty array gives [].
     */
    private String getUserIds(String[] userIds) {
        String list = "[";
        for (int i = 0; i < userIds.length; i++) {
            // Only the first element skips the leading comma, so ids are separated without a
            // trailing comma.
            list = list + ((i != 0) ? ",\"" : "\"");
            list = list + userIds[i] + '"';
        }
        list = list + "]";
        return list;
    }


    /**
     * Assigns a callback to the platform service
     *
     * @param callback - the callback you want to assign
     */
    public void setCallback(ServiceResponse callback) {
        // Setting null puts the methods tied to this callback back into the waiting mode that
        // returns results directly.
        mServiceCallback = callback;
    }

    /**
     * Gets the callback you've assigned
     *
     * @return the callback
     */
    public ServiceResponse getCallback() {
        return mServiceCallback;
    }

    /**
     * Assigns the callback that receives friend list results
     *
     * @param callback - the callback you want to assign
     */
    public void setFriendsServiceCallback(FriendsServiceResponse callback) {
        // Setting null makes search and friend listing return their parsed lists directly again.
        mFriendsServiceCallback = callback;
    }

    /**
     * Search for friend by name. webService : "/profiles?platformType=uplay&nameOnPlatform=" + name;
     *
     * @return array list of hash maps for resultant key value pairs
     */

    public ArrayList<HashMap<String, Object>> searchNameOnPlatform(String name, String sessionID, String ticket,
                                                                   String authorization, String contentType, String acceptType) {

        UplayData data = UplayData.INSTANCE;

        // The name is appended to the query as given. The authorization, contentType and
        // acceptType arguments are not used; the headers below are fixed.
        String apiRoute = data.ubiServicesUrl + data.ubiServicesVersion + "/profiles?platformType=uplay&nameOnPlatform=" + name;

        LogUplay.d("search : url at ", apiRoute);

        // The mode is chosen by mFriendsServiceCallback, not mServiceCallback.
        if (mFriendsServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionID);
            // The ticket goes in the Authorization header, and sessionID is sent as Ubi-SessionId.
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);


            // The sync path waits for the response string here and returns the parsed search list,
            // or null on failure.
            String response = task.doInBackground();
            LogUplay.d("Search - response ", response);
            if (response != null && !response.startsWith("Error")) {
                FriendsServiceParser parser = new FriendsServiceParser();
                ArrayList<HashMap<String, Object>> parsed = parser.parseSearchFriendsResult(response);
                return parsed;
            }
            return null;
        } else {
            // The async path sends the same four headers as the sync path.
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionID);
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);

            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    LogUplay.d("Search - response ", response);
                    if (response != null && !response.startsWith("Error")) {
                        FriendsServiceParser parser = new FriendsServiceParser();
                        ArrayList<HashMap<String, Object>> parsed = parser.parseSearchFriendsResult(response);
                        // The listener gets both the raw JSON and the list parsed from it.
                        mFriendsServiceCallback.onFriendsDataReceived(response, parsed);
                    } else {
                        // A failed request reaches the listener as the literal "Error" and a null
                        // list, whatever the server sent.
                        mFriendsServiceCallback.onFriendsDataReceived("Error", null);
                    }
                }
            });
            task.execute();
            // The result only arrives through the callback, so callers in async mode always see
            // null here.
            return null;
        }
    }

    /**
     * Search for friend by email address. api : Search
     *
     * @return parsed value of the response
     */
    public String searchAccount(String tikcet, String email) {
        UplayData data = UplayData.INSTANCE;
        // The route goes to the public signup service, not the profiles service used by the
        // friendship methods, and no session headers are sent.
        String apiRoute = data.publicSignupServiceUrl + "Search";
        // The email and genome id are wrapped in quotes but the ticket is not, so the ticket
        // argument must already be valid JSON, such as a quoted string.
        String requestBody = "{\"searchString\":\"" + email + "\",\"token\":" + tikcet + ",\"genomeId\":\""
                + data.gameGenomeId + "\"}";
        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Accept", "application/json");
            task.setmRequestBody(requestBody);
            String response = task.doInBackground();
            if (response != null && !response.startsWith("Error")) {
                // The static parseValue extracts one value from the response, which is returned,
                // or passed with "VALID" in async mode.
                String extractValue = FriendsServiceParser.parseValue(response);
                return extractValue;
            }
            return null;
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Accept", "application/json");
            task.setmRequestBody(requestBody);
            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response != null && !response.startsWith("Error")) {
                        String extractValue = FriendsServiceParser.parseValue(response);
                        mServiceCallback.onTaskComplete("VALID", extractValue);
                    } else {
                        // Failures carry a null value, so listeners should check the status string
                        // before reading the value.
                        mServiceCallback.onTaskComplete("INVALID", null);
                    }
                }
            });
            task.execute();
            return null;
        }
    }

    /**
     * Link UbiAccountToken. api : Link
     */
    public boolean linkAccount(String externalAccountUserToken, String ubiAcountToken) {
        UplayData data = UplayData.INSTANCE;
        String apiRoute = data.publicSignupServiceUrl + "Link";
        // Spaces are stripped from the account token before use; both tokens are then inserted
        // unquoted, so each must already be a JSON value.
        String token = ubiAcountToken.replace(" ", "");
        String requestBody = "{\"genomeId\":\"" + data.gameGenomeId + "\"" + ",\"externalAccountUserToken\":"
                + externalAccountUserToken + ",\"ubiAccountToken\":" + token + "}";

        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Content-Type", "application/json");
            task.setmRequestBody(requestBody);

            String response = task.doInBackground();
            // Success depends only on the response not being null or an "Error..." string; the
            // body itself is never read.
            if (response != null && !response.startsWith("Error")) {
                return true;
            }
            return false;
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Content-Type", "application/json");
            task.setmRequestBody(requestBody);
            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response != null && !response.startsWith("Error")) {
                        // A successful link carries no value, only the "VALID" status.
                        mServiceCallback.onTaskComplete("VALID", null);
                    } else {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    }
                }
            });
            task.execute();
        }
        // Reached only in async mode, so the real outcome there comes solely from the callback.
        return false;
    }

    /**
     * Request a friendship
     */
    public boolean requestFriendship(String userToken, String nameOnPlatform) {
        UplayData data = UplayData.INSTANCE;
        // Needs a current activity; the session id and ticket come from its "UPLAY" preferences
        // and default to "" when absent. The userToken argument is not sent.
        Activity mainActivity = data.getCurrentActivity();
        SharedPreferences pref = mainActivity.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
        String sessionId = pref.getString("SessionId", "");
        String ticket = pref.getString("Ticket", "");
        String apiRoute = data.ubiServicesUrl + data.ubiServicesVersion + "/profiles/me/friends";
        // Builds a one-element list; for the name bob the body is {"friends": ["bob"]}.
        String requestBody = "{\"friends\": [\"" + nameOnPlatform + "\"]}";
        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);
            task.setmRequestBody(requestBody);
            String response = task.doInBackground();
            // Unlike the other methods, this one does not check for an "Error" prefix: a non-JSON
            // body throws below and falls through to the final false.
            if (response == null) {
                return false;
            } else {
                try {
                    // An empty body is treated as success.
                    if (response.length() == 0) {
                        return true;
                    } else {
                        JSONObject json = new JSONObject(response);
                        // isNull is true both when "failures" is absent and when it holds JSON
                        // null, so either case means every request went through.
                        if (json.isNull("failures")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    // After logging, control falls through to the final return false.
                    e.printStackTrace();
                }
            }
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);
            task.setmRequestBody(requestBody);
            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response == null) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else {
                        try {
                            if (response.length() == 0) {
                                // The async branch applies the same rules as the sync branch: an
                                // empty body or a missing or null "failures" entry is VALID.
                                mServiceCallback.onTaskComplete("VALID", null);
                            } else {
                                JSONObject json = new JSONObject(response);
                                if (json.isNull("failures")) {
                                    mServiceCallback.onTaskComplete("VALID", null);
                                } else {
                                    mServiceCallback.onTaskComplete("INVALID", null);
                                }
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON object, including an "Error..." string,
                            // ends up here and counts as INVALID.
                            e.printStackTrace();
                            mServiceCallback.onTaskComplete("INVALID", null);
                        }
                    }
                }
            });
            task.execute();
        }
        // In sync mode the return value tells whether the request was accepted; async mode
        // always returns false here.
        return false;
    }

    /**
     * This tells the Uplay server that you have approved the friendship request.
     * <p/>
     * webService : "/profiles/me/friends/" + nameOnPlatform;
     */

    public boolean acceptFriendship(String userToken, String nameOnPlatform) {
        // Uses the same preference lookup as requestFriendship, so a current activity is required;
        // userToken is not sent.
        UplayData data = UplayData.INSTANCE;
        Activity mainActivity = data.getCurrentActivity();
        SharedPreferences pref = mainActivity.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
        String sessionId = pref.getString("SessionId", "");
        String ticket = pref.getString("Ticket", "");

        // The friend's name is a path segment of the route, and the PUT carries no body.
        String apiRoute = data.ubiServicesUrl + data.ubiServicesVersion + "/profiles/me/friends/" + nameOnPlatform;
        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("PUT");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);

            String response = task.doInBackground();
            // Both null and an "Error..." response count as INVALID (false); any other response,
            // even an empty one, counts as VALID (true).
            if (response == null) {
                return false;
            } else if (response.startsWith("Error")) {
                return false;
            } else {
                return true;
            }
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("PUT");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);

            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response == null) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else if (response.startsWith("Error")) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else {
                        mServiceCallback.onTaskComplete("VALID", null);
                    }
                }
            });
            task.execute();
        }
        // Reached only in async mode, where the outcome comes solely from mServiceCallback.
        return false;
    }

    /**
     * This cancels a friendship between you and another user.
     * <p/>
     * webService : "/profiles/me/friends/" + nameOnPlatform;
     */
    public boolean clearFriendship(String userToken, String nameOnPlatform) {
        // Sends a DELETE to the same per-friend route that acceptFriendship sends a PUT to;
        // userToken is not sent.
        UplayData data = UplayData.INSTANCE;
        Activity mainActivity = data.getCurrentActivity();
        SharedPreferences pref = mainActivity.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
        String sessionId = pref.getString("SessionId", "");
        String ticket = pref.getString("Ticket", "");

        String apiRoute = data.ubiServicesUrl + data.ubiServicesVersion + "/profiles/me/friends/" + nameOnPlatform;

        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("DELETE");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);
            String response = task.doInBackground();
            // As in acceptFriendship, only a null or "Error..." response is a failure; an empty
            // body counts as success.
            if (response == null) {
                return false;
            } else if (response.startsWith("Error")) {
                return false;
            } else {
                return true;
            }
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("DELETE");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);
            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response == null) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else if (response.startsWith("Error")) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else {
                        mServiceCallback.onTaskComplete("VALID", null);
                    }
                }
            });
            task.execute();
        }
        // Reached only in async mode, so false here says nothing about the request's outcome.
        return false;
    }

    /**
     * This server method looks up the user names of the given Ubi account ids. webService :
     * "LookupUsernamesByUbiAccountIDs"
     *
     * @return hash map for resultant key value pairs
     */
    public HashMap<String, String> getUsername(String[] accountIds) {
        UplayData data = UplayData.INSTANCE;
        // Goes to the public signup service with no session headers; the ids go in the request
        // body rather than the route.
        String apiRoute = data.publicSignupServiceUrl + "LookupUsernamesByUbiAccountIDs";
        // For ids {"1","2"} the body is {"genomeId":"<genome id>","ubiaccountIds":["1","2"]}, the
        // array coming from getUserIds.
        String requestBody = "{\"genomeId\":\"" + data.gameGenomeId + "\",\"ubiaccountIds\":"
                + getUserIds(accountIds) + "}";

        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Accept", "application/json");
            task.setmRequestBody(requestBody);

            String response = task.doInBackground();
            if (response != null && !response.startsWith("Error")) {
                // The parsed map from the shared mParser is returned, or passed with "VALID" in
                // async mode.
                HashMap<String, String> extractValue = mParser.parseUserName(response);
                return extractValue;
            }
            return null;
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("POST");
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Accept", "application/json");
            task.setmRequestBody(requestBody);
            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response != null && !response.startsWith("Error")) {
                        HashMap<String, String> extractValue = mParser.parseUserName(response);
                        mServiceCallback.onTaskComplete("VALID", extractValue);
                    } else {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    }
                }
            });
            task.execute();
        }
        // Reached only in async mode, where the map arrives through mServiceCallback.
        return null;
    }

    /**
     * This declines a friendship request.
     * <p/>
     * webService : "/profiles/me/friends/" + nameOnPlatform;
     */
    public void declineFriendship(String userToken, String nameOnPlatform) {
        // Builds the same DELETE request, on the same route, as clearFriendship; being void, it
        // reports an outcome only in async mode, through mServiceCallback.
        UplayData data = UplayData.INSTANCE;
        Activity mainActivity = data.getCurrentActivity();
        SharedPreferences pref = mainActivity.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
        String sessionId = pref.getString("SessionId", "");
        String ticket = pref.getString("Ticket", "");
        String apiRoute = data.ubiServicesUrl + data.ubiServicesVersion + "/profiles/me/friends/" + nameOnPlatform;

        if (mServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("DELETE");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);
            String response = task.doInBackground();
            if (response == null) {

            } else if (response.startsWith("Error")) {

            }
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("DELETE");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);
            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    // The async result uses the same VALID and INVALID rules as clearFriendship.
                    if (response == null) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else if (response.startsWith("Error")) {
                        mServiceCallback.onTaskComplete("INVALID", null);
                    } else {
                        mServiceCallback.onTaskComplete("VALID", null);
                    }
                }
            });
            task.execute();
        }
    }


    /**
     * This server method retrieves a list of players who are your friends and their network status. webService
     * : "/profiles/me/friends"
     *
     * @return array list of hash maps for resultant key value pairs
     */
    public ArrayList<HashMap<String, Object>> getRelationshipsWithPresenceByToken(String userToken) {
        UplayData data = UplayData.INSTANCE;
        Activity mainActivity = data.getCurrentActivity();
        // Needs a current activity; the session id and ticket come from the "UPLAY" preferences
        // and default to "". The userToken argument is not used for the request.
        SharedPreferences pref = mainActivity.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
        String sessionId = pref.getString("SessionId", "");
        String ticket = pref.getString("Ticket", "");

        // The same route that requestFriendship POSTs to, read here with GET and no body.
        String apiRoute = data.ubiServicesUrl + data.ubiServicesVersion + "/profiles/me/friends";

        // As with search, the mode depends on mFriendsServiceCallback.
        if (mFriendsServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);


            String response = task.doInBackground();
            if (response != null && !response.startsWith("Error")) {
                FriendsServiceParser parser = new FriendsServiceParser();
                // The sync path returns the list parsed by parseFriendsResult, or null when the
                // request fails.
                ArrayList<HashMap<String, Object>> parsed = parser.parseFriendsResult(response);
                return parsed;
            }
            return null;
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Authorization", "Ubi_v1 t=" + ticket);
            task.setHttpHeader("Content-Type", "application/json");
            task.setHttpHeader("Ubi-AppId", data.gameGenomeId);
            task.setHttpHeader("Ubi-SessionId", sessionId);

            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response != null && !response.startsWith("Error")) {

                        // The whole response body is logged before parsing.
                        LogUplay.d("get friends response ", "Response : " + response);
                        FriendsServiceParser parser = new FriendsServiceParser();
                        ArrayList<HashMap<String, Object>> parsed = parser.parseFriendsResult(response);
                        mFriendsServiceCallback.onFriendsDataReceived(response, parsed);
                    } else {
                        // A failure reaches the listener as the literal "Error" and a null list,
                        // regardless of the server's text.
                        mFriendsServiceCallback.onFriendsDataReceived("Error", null);
                    }
                }
            });
            task.execute();
        }
        // Reached only in async mode, where the list is delivered through mFriendsServiceCallback.
        return null;
    }


}
