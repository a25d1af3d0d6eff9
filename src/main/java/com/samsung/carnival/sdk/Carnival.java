package com.samsung.carnival.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.carnival.sdk.entities.UnclaimedVirtualPrize;
import com.samsung.carnival.sdk.http.ResponseError;

import java.net.URI;
import java.util.List;

/**
 * Settings, callbacks and errors of the carnival client, and the link to the carnival app.
 */
public class Carnival {
	private static final String TAG = "### Carnival";

	/** Package of the carnival app */
	static final String CARNIVAL_PACKAGE = "com.samsung.carnival";

	/**
	 * When set (as scheme://host:port), replaces scheme, host and port of every environment's url.
	 */
	public static final String SERVER_PROPERTY = "carnival.server";

	private static Environment sEnvironment;

	/** Carnival servers; each url ends in "/" as paths are appended to it. */
	public enum Environment {
		EVALUATION("https://evaluation.carnival.example.com/api/v1/"),
		PRODUCTION("https://carnival.example.com/api/v1/");

		private final String mUrl;

		Environment(String url) {
			mUrl = url;
		}

		public String getUrl() {
			String server = System.getProperty(SERVER_PROPERTY);
			if (server == null) {
				return mUrl;
			}
			URI target = URI.create(server);
			return target.getScheme() + "://" + target.getRawAuthority() + URI.create(mUrl).getRawPath();
		}

		@Override
		public String toString() {
			return name() + " (" + getUrl() + ")";
		}
	}

	public enum PopupSize {
		SMALL, NORMAL, BIG
	}

	public interface ConnectionCallback {
		void onComplete(String welcomeMessage, List<UnclaimedVirtualPrize> unclaimedPrizes, ResponseError error);
	}

	public interface Callback<C> {
		void onComplete(C result, ResponseError error);
	}

	public interface InternalCallback<C> {
		void onFailure(ResponseError error);

		void onSuccess(C result);
	}

	public static class CarnivalException extends Exception {
		public CarnivalException() {
		}

		public CarnivalException(String message) {
			super(message);
		}

		public CarnivalException(Throwable cause) {
			super(cause);
		}
	}

	/** Wraps any other exception met while talking to carnival. */
	public static class InternalException extends CarnivalException {
		public InternalException(Exception cause) {
			super(cause);
		}
	}

	public static class CarnivalAuthException extends CarnivalException {
		public CarnivalAuthException(String message) {
			super(message);
		}
	}

	public static class SamsungAuthException extends CarnivalException {
		public SamsungAuthException(String message) {
			super(message);
		}
	}

	public static class SdkAccessException extends CarnivalException {
		public SdkAccessException(String message) {
			super(message);
		}
	}

	public static class InvalidDeviceSdkAccessException extends SdkAccessException {
		public InvalidDeviceSdkAccessException() {
			super("SDK is not available on this device");
		}
	}

	public static class InvalidActivityCompletionError extends CarnivalException {
		public InvalidActivityCompletionError(String message) {
			super(message);
		}
	}

	public static void setEnvironment(Environment environment) {
		sEnvironment = environment;
	}

	public static Environment getEnvironment() {
		return sEnvironment;
	}

	public static boolean isInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(CARNIVAL_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the carnival app when it is installed; otherwise does nothing.
	 */
	public static void tryToLaunch(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(CARNIVAL_PACKAGE);
		if (launch == null) {
			Log.d(TAG, "Carnival app cannot be launched");
			return;
		}
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launch);
	}
}
