/*
 * Fetches the list of games a user owns and parses it into GameOwned objects. The two getGameList
 * overloads build a locale-specific route on the general service URL, send a "Token" header with
 * an XML content type, and differ only in whether an account segment precedes "/Games/". With no
 * profile callback set they return the parsed list directly, or null on a null or "Error..."
 * response. With a callback set they start an async request, return null, and report "VALID" with
 * the list or "INVALID" with null.
 */
package com.seldato.services;

import com.seldato.client.profile.ProfileData;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.GamesServiceParser;
import com.seldato.services.responses.ProfileServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;

public class GamesServices {

    public GamesServices() {
    }

    /**
     * When non-null, both getGameList overloads run asynchronously and report through this
     * callback instead of returning the list.
     */
    private ProfileServiceResponse mProfileServiceCallback;

    /**
     * One parser instance is shared by both overloads and their callbacks.
     */
    private GamesServiceParser mGamesParser = new GamesServiceParser();

    /**
     * Gets all the list of games I have in my library
     * webService rout "/Games/"+locale+"/";
     *
     * @return array list of game objects for resultant key value pairs
     */
    public ArrayList<ProfileData.GameOwned> getGameList(String token) {
        UplayData data = UplayData.INSTANCE;
        // setLocale is called before deviceLocale is read into the route.
        data.setLocale();
        String apiRoute = data.generalServiceUrl + "/Games/" + data.deviceLocale +
                "/";
        if (mProfileServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Content-Type", "text/xml");
            task.setHttpHeader("Token", token);

            String response = task.doInBackground();
            if (response != null && !response.startsWith("Error")) {
                ArrayList<ProfileData.GameOwned> returnedValue = mGamesParser.parseGameList(response);
                return returnedValue;
            }
            return null;
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Content-Type", "text/xml");
            task.setHttpHeader("Token", token);

            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response != null && !response.startsWith("Error")) {
                        ArrayList<ProfileData.GameOwned> returnedValue = mGamesParser.parseGameList(response);
                        mProfileServiceCallback.onTaskComplete("VALID", returnedValue);
                    } else {
                        mProfileServiceCallback.onTaskComplete("INVALID", null);
                    }
                }
            });
            task.execute();
        }
        // Reached only in async mode, so the list arrives only through mProfileServiceCallback.
        return null;
    }

    /**
     * Method will return the list of games you own.
     * webService rout (simpleAccountUser) + "/Games/" + (locale) + "/"
     *
     * @return array list of game objects for resultant key value pairs
     */
    public ArrayList<ProfileData.GameOwned> getGameList(String simpleAccountUser, String token) {
        UplayData data = UplayData.INSTANCE;
        data.setLocale();
        // The account segment is appended straight after the base URL with no separator; for
        // account u1 and locale en-US the route ends "u1/Games/en-US/".
        String apiRoute = data.generalServiceUrl + simpleAccountUser + "/Games/" + data.deviceLocale +
                "/";
        if (mProfileServiceCallback == null) {
            HttpRequestSync task = new HttpRequestSync(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Content-Type", "text/xml");
            task.setHttpHeader("Token", token);

            String response = task.doInBackground();
            if (response != null && !response.startsWith("Error")) {
                // A successful response is logged with its route at error level before parsing.
                LogUplay.e("Games list - ", apiRoute + " - " + response);
                ArrayList<ProfileData.GameOwned> returnedValue = mGamesParser.parseGameList(response);
                return returnedValue;
            }
            return null;
        } else {
            HttpRequest task = new HttpRequest(apiRoute);
            task.setmHttpMethod("GET");
            task.setHttpHeader("Content-Type", "text/xml");
            task.setHttpHeader("Token", token);

            task.setmCallback(new HttpResponse() {
                @Override
                public void onTaskComplete(String response) {
                    if (response != null && !response.startsWith("Error")) {
                        ArrayList<ProfileData.GameOwned> returnedValue = mGamesParser.parseGameList(response);
                        mProfileServiceCallback.onTaskComplete("VALID", returnedValue);
                    } else {
                        mProfileServiceCallback.onTaskComplete("INVALID", null);
                    }
                }
            });
            task.execute();
        }
        return null;
    }

    /**
     * Setting null puts both overloads back into the mode that returns the list directly.
     */
    public void setProfileServiceCallback(ProfileServiceResponse profileServiceCallback) {
        this.mProfileServiceCallback = profileServiceCallback;
    }

    public ProfileServiceResponse getProfileServiceCallback() {
        return mProfileServiceCallback;
    }


}
