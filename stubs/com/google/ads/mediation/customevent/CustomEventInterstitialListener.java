/* Stand-in for the legacy AdMob mediation SDK: the mediation layer's listener of an interstitial custom event. */
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {
    void onReceivedAd();
}
