/* Stand-in for the Chartboost SDK 5.x: the app's delegate; every callback has a default. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Only interstitial callbacks, unlike the SDK's delegate, which also has rewarded-video ones.
 */
public abstract class ChartboostDelegate {
    public boolean shouldRequestInterstitial(String location) {
        return true;
    }

    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }
}
