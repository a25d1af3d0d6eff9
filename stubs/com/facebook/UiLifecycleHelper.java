/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper: keeps an active session for the activity
 * (opening a cached one on resume), keeps the callback on it while resumed and hands it the
 * activity results.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;
    private AppEventsLogger logger;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null)
            Session.setActiveSession(new Session(activity));
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED)
                session.openForRead(null);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null)
            session.removeCallback(callback);
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
    }

    public AppEventsLogger getAppEventsLogger() {
        if (logger == null)
            logger = new AppEventsLogger();
        return logger;
    }
}
