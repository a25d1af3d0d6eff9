// Stand-in for the Facebook Android SDK 3.x Session (sign-in): a session opens at once with the
// local user's access token, with no Facebook app or server.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Session {

	/** The access token the local user signs in with. */
	public static String localAccessToken = "fb-local-token";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActive;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	public static Session getActiveSession() {
		return sActive;
	}

	/** Opens a session for the local user and reports it to the callback on the main thread. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		session.mAccessToken = localAccessToken;
		session.mState = SessionState.OPENED;
		sActive = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(session, session.mState, null);
			}
		});
		return session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mAccessToken = null;
	}
}
