/* Stand-in for the legacy AdMob mediation SDK: an interstitial custom event, created by the mediation layer through its no-arg constructor. */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial extends CustomEvent {
    void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
            String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra);

    void showInterstitial();
}
