/* Stand-in for the legacy AdMob mediation SDK: how a custom event reports to the mediation layer. */
package com.google.ads.mediation.customevent;

public interface CustomEventListener {
    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
