// Stand-in for the Facebook Android SDK 3.x Graph request: the "me" request answers, on the main
// thread, with the local user (first name, last name, e-mail) of an open session.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	/** The local user's Graph fields. */
	public static final Map<String, Object> localUser = new HashMap<String, Object>();
	static {
		localUser.put("first_name", "Local");
		localUser.put("last_name", "Player");
		localUser.put("email", "local.player@example.com");
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		final GraphUser user = mSession != null && mSession.isOpened() ? new GraphUser() {
			@Override
			public Object getProperty(String name) {
				return localUser.get(name);
			}

			@Override
			public String getFirstName() {
				return (String) localUser.get("first_name");
			}

			@Override
			public String getLastName() {
				return (String) localUser.get("last_name");
			}
		} : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onCompleted(user, new Response());
			}
		});
	}
}
