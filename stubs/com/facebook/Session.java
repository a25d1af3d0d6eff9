/*
 * Stand-in for the Facebook SDK 3.x Session (sign-in). A session opens from the token cached in
 * the app's preferences, or through the sign-in screen LoginActivity started for a result that
 * the activity hands back through onActivityResult; new permissions go through the same screen,
 * where the user grants or refuses each. State changes reach the callbacks on the main thread,
 * after the current work (callbacks added before then hear of it too).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    private static final String CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions = new ArrayList<String>();
    private NewPermissionsRequest pendingRequest;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;
        /**
         * The request code stays at this default, because this stub has no setRequestCode as the
         * SDK has. Two requests can therefore be told apart only by which session has one pending.
         */
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }

    public Session(Context context) {
        this.context = context.getApplicationContext();
        applicationId = applicationId(context);
        SharedPreferences cache = cache();
        accessToken = cache.getString("token", null);
        if (accessToken != null) {
            permissions = new ArrayList<String>(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    private static String applicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String id = info.metaData == null ? null : info.metaData.getString(APPLICATION_ID_PROPERTY);
            if (id != null)
                return id;
        } catch (PackageManager.NameNotFoundException e) {
        }
        throw new FacebookException("No application id: meta-data " + APPLICATION_ID_PROPERTY + " is missing");
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI)
            return null;
        setActiveSession(session);
        session.addCallback(callback);
        session.openForRead(activity);
        return session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.state != SessionState.CREATED_TOKEN_LOADED)
            return null;
        setActiveSession(session);
        session.openForRead(null);
        return session;
    }

    /** Opens from the cached token, or asks the user to sign in through the given activity. */
    void openForRead(Activity activity) {
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else if (state == SessionState.CREATED) {
            pendingRequest = new NewPermissionsRequest(activity, Collections.<String>emptyList());
            setState(SessionState.OPENING, null);
            signIn(pendingRequest, false);
        }
    }

    /**
     * Only the access token string goes into the bundle, under the cache key. The SDK's version
     * stores the whole serialized Session instead, and this stub offers nothing that reads this
     * value back.
     */
    public static void saveSession(Session session, Bundle bundle) {
        if (bundle != null && session != null)
            bundle.putString(CACHE, session.accessToken);
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final SessionState getState() {
        return state;
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final void closeAndClearTokenInformation() {
        cache().edit().clear().commit();
        accessToken = null;
        permissions = new ArrayList<String>();
        pendingRequest = null;
        setState(SessionState.CLOSED, null);
    }

    public final void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request, false);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request, true);
    }

    private void requestNewPermissions(NewPermissionsRequest request, boolean publish) {
        if (!isOpened())
            throw new UnsupportedOperationException(
                    "Session: an attempt was made to request new permissions for a session that is not currently open.");
        if (pendingRequest != null)
            throw new UnsupportedOperationException(
                    "Session: an attempt was made to request new permissions for a session that has a pending request.");
        pendingRequest = request;
        signIn(request, publish);
    }

    private void signIn(NewPermissionsRequest request, boolean publish) {
        Intent intent = new Intent(request.activity, LoginActivity.class)
                .putExtra(LoginActivity.APPLICATION_ID, applicationId)
                .putStringArrayListExtra(LoginActivity.ASKED, new ArrayList<String>(request.permissions))
                .putStringArrayListExtra(LoginActivity.GRANTED, new ArrayList<String>(permissions))
                .putExtra(LoginActivity.PUBLISH, publish);
        request.activity.startActivityForResult(intent, request.requestCode);
    }

    /** Takes the sign-in screen's answer; false when it is not for this session's pending request. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null || requestCode != pendingRequest.requestCode)
            return false;
        pendingRequest = null;
        boolean opening = state == SessionState.OPENING;
        if (resultCode != Activity.RESULT_OK || data == null) {
            Exception cancelled = new FacebookOperationCanceledException("User canceled log in.");
            setState(opening ? SessionState.CLOSED_LOGIN_FAILED : state, cancelled);
            return true;
        }
        accessToken = data.getStringExtra(LoginActivity.TOKEN);
        permissions = data.getStringArrayListExtra(LoginActivity.GRANTED);
        cache().edit().putString("token", accessToken).putString("permissions", TextUtils.join(",", permissions)).commit();
        setState(opening ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        return true;
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
                    callback.call(Session.this, newState, exception);
            }
        });
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", token:" + accessToken + ", permissions:" + permissions + "}";
    }
}
