package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token and the user's name in the app's preferences.
 */
public class TwitterSession {
	private static final String PREFS_NAME = "twitter_session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SECRET = "access_token_secret";
	private static final String KEY_USER_NAME = "user_name";

	private SharedPreferences mPrefs;

	public TwitterSession(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(AccessToken accessToken, String userName) {
		mPrefs.edit()
				.putString(KEY_TOKEN, accessToken.getToken())
				.putString(KEY_SECRET, accessToken.getTokenSecret())
				.putString(KEY_USER_NAME, userName)
				.commit();
	}

	public void resetAccessToken() {
		mPrefs.edit().remove(KEY_TOKEN).remove(KEY_SECRET).remove(KEY_USER_NAME).commit();
	}

	public String getUsername() {
		return mPrefs.getString(KEY_USER_NAME, "");
	}

	// null when no token is stored
	public AccessToken getAccessToken() {
		String token = mPrefs.getString(KEY_TOKEN, null);
		String secret = mPrefs.getString(KEY_SECRET, null);
		if (token == null || secret == null)
			return null;
		return new AccessToken(token, secret);
	}
}
