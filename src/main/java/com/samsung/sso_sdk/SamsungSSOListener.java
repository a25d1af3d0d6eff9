package com.samsung.sso_sdk;

import android.app.Activity;

/**
 * Receives the outcome of a Samsung Account sign-in and gives the activity that starts the
 * Samsung Account intents and gets their results.
 */
public interface SamsungSSOListener {
	Activity getActivity();

	void onSuccessfulLogin(String accessToken);

	void onFailedLogin(String message);
}
