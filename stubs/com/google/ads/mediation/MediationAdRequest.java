/* Stand-in for the legacy AdMob mediation SDK: the request details handed to a custom event (unused by the adapters here). */
package com.google.ads.mediation;

public class MediationAdRequest {
}
