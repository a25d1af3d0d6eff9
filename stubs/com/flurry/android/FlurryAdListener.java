/* Stand-in for Flurry Ads 4.x: the app's listener of ad events. */
package com.flurry.android;

public interface FlurryAdListener {
    void spaceDidFailToReceiveAd(String adSpace);

    void spaceDidReceiveAd(String adSpace);

    void onRendered(String adSpace);

    boolean shouldDisplayAd(String adSpace, FlurryAdType type);

    void onAdClosed(String adSpace);

    void onAdOpened(String adSpace);

    void onApplicationExit(String adSpace);

    void onRenderFailed(String adSpace);

    void onVideoCompleted(String adSpace);

    void onAdClicked(String adSpace);
}
