/* Stand-in for the legacy AdMob mediation SDK: what every custom event implements. */
package com.google.ads.mediation.customevent;

public interface CustomEvent {
    void destroy();
}
