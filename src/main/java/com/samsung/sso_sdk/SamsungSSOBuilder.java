package com.samsung.sso_sdk;

import android.app.Activity;

/**
 * Collects the values a {@link SamsungSSO} needs; the activity comes from the listener.
 */
public class SamsungSSOBuilder {
	private final SamsungSSOListener mListener;
	private String mClientId;
	private String mClientSecret;
	private String mPackageName;

	public SamsungSSOBuilder(SamsungSSOListener listener) {
		mListener = listener;
	}

	public SamsungSSOBuilder clientId(String clientId) {
		mClientId = clientId;
		return this;
	}

	public SamsungSSOBuilder clientSecret(String clientSecret) {
		mClientSecret = clientSecret;
		return this;
	}

	public SamsungSSOBuilder packageName(String packageName) {
		mPackageName = packageName;
		return this;
	}

	/**
	 * SamsungSSO has no production or test mode, so the flag changes nothing.
	 */
	public SamsungSSO build(boolean production) {
		return new SamsungSSO(this);
	}

	public Activity getActivity() {
		return mListener.getActivity();
	}

	public String getClientId() {
		return mClientId;
	}

	public String getClientSecret() {
		return mClientSecret;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public SamsungSSOListener getListener() {
		return mListener;
	}
}
