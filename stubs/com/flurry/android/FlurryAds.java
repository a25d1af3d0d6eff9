/*
 * Stand-in for Flurry Ads 4.x (full-screen video ads). There is no ad server: with a network a
 * fetch fills any ad space, without one it fails. A fetched ad is shown once, in
 * FlurryFullscreenTakeoverActivity; its video plays for VIDEO_MILLIS. Events reach the listener on
 * the main thread in the SDK's order: receive or fail; should-display, opened, rendered; video
 * completed; closed.
 */
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAds {
    public static final long VIDEO_MILLIS = 15000;

    private static final Set<String> fetched = new HashSet<String>();
    private static FlurryAdListener listener;
    private static boolean testAds;

    private FlurryAds() {
    }

    public static void enableTestAds(boolean enable) {
        testAds = enable;
    }

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void fetchAd(final Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (context == null || !online(context)) {
                    listener().spaceDidFailToReceiveAd(adSpace);
                } else {
                    fetched.add(adSpace);
                    listener().spaceDidReceiveAd(adSpace);
                }
            }
        });
    }

    public static void displayAd(final Context context, final String adSpace, ViewGroup container) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!fetched.contains(adSpace)) {
                    listener().onRenderFailed(adSpace);
                } else if (listener().shouldDisplayAd(adSpace, FlurryAdType.VIDEO_TAKEOVER)) {
                    fetched.remove(adSpace);
                    context.startActivity(new Intent(context, FlurryFullscreenTakeoverActivity.class)
                            .putExtra("adSpace", adSpace).putExtra("test", testAds));
                }
            }
        });
    }

    public static void removeAd(Context context, String adSpace, ViewGroup container) {
        fetched.remove(adSpace);
    }

    /** The app's listener, or one that ignores everything when none is set. */
    static FlurryAdListener listener() {
        return listener != null ? listener : new FlurryAdListener() {
            public void spaceDidFailToReceiveAd(String adSpace) {
            }

            public void spaceDidReceiveAd(String adSpace) {
            }

            public void onRendered(String adSpace) {
            }

            public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
                return true;
            }

            public void onAdClosed(String adSpace) {
            }

            public void onAdOpened(String adSpace) {
            }

            public void onApplicationExit(String adSpace) {
            }

            public void onRenderFailed(String adSpace) {
            }

            public void onVideoCompleted(String adSpace) {
            }

            public void onAdClicked(String adSpace) {
            }
        };
    }

    private static boolean online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
