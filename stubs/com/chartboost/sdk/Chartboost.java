/*
 * Stand-in for the Chartboost SDK 5.x (interstitials only). There is no ad server: a started
 * session with a network caches an ad for any location; a cached ad is shown in
 * CBImpressionActivity over the host activity. Callbacks reach the delegate on the main thread
 * in the SDK's order: should-request, cache or fail; should-display, display; close (or click),
 * then dismiss. The lifecycle calls the host forwards are kept in `received`.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Chartboost {
    /** The calls the SDK got from its host, as "name(activity class)", oldest first. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private static final Set<String> cached = new HashSet<String>();
    private static String appId;
    private static Activity host;
    private static ChartboostDelegate delegate = new ChartboostDelegate() {
    };
    private static CBImpressionActivity impression;

    private Chartboost() {
    }

    private static void record(String call, Activity activity) {
        received.add(call + "(" + (activity == null ? "" : activity.getClass().getSimpleName()) + ")");
    }

    public static void startWithAppId(Activity activity, String id, String signature) {
        record("startWithAppId", activity);
        host = activity;
        appId = id;
        cached.clear();
    }

    public static void onCreate(Activity activity) {
        record("onCreate", activity);
        host = activity;
    }

    public static void onStart(Activity activity) {
        record("onStart", activity);
        host = activity;
    }

    public static void onResume(Activity activity) {
        record("onResume", activity);
    }

    public static void onPause(Activity activity) {
        record("onPause", activity);
    }

    public static void onStop(Activity activity) {
        record("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        record("onDestroy", activity);
        if (host == activity) {
            host = null;
            appId = null;
            cached.clear();
        }
    }

    /** Closes a visible ad, as the back key would; false when none is showing. */
    public static boolean onBackPressed() {
        record("onBackPressed", null);
        if (impression == null)
            return false;
        impression.close();
        return true;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(final String location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                load(location);
            }
        });
    }

    public static void showInterstitial(final String location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (impression != null) {
                    delegate.didFailToLoadInterstitial(location, CBImpressionError.IMPRESSION_ALREADY_VISIBLE);
                } else if (host == null) {
                    delegate.didFailToLoadInterstitial(location, CBImpressionError.NO_HOST_ACTIVITY);
                } else if ((cached.contains(location) || load(location)) && delegate.shouldDisplayInterstitial(location)) {
                    cached.remove(location);
                    host.startActivity(new Intent(host, CBImpressionActivity.class).putExtra("location", location));
                }
            }
        });
    }

    private static boolean load(String location) {
        if (!delegate.shouldRequestInterstitial(location))
            return false;
        CBImpressionError error = null;
        if (appId == null || host == null)
            error = CBImpressionError.SESSION_NOT_STARTED;
        else if (!online(host))
            error = CBImpressionError.INTERNET_UNAVAILABLE;
        if (error != null) {
            delegate.didFailToLoadInterstitial(location, error);
            return false;
        }
        cached.add(location);
        delegate.didCacheInterstitial(location);
        return true;
    }

    private static boolean online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static void displayed(CBImpressionActivity activity, String location) {
        impression = activity;
        delegate.didDisplayInterstitial(location);
    }

    static void closed(String location, boolean clicked) {
        impression = null;
        if (clicked)
            delegate.didClickInterstitial(location);
        else
            delegate.didCloseInterstitial(location);
        delegate.didDismissInterstitial(location);
    }
}
