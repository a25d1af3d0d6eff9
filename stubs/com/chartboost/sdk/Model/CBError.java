/* Stand-in for the Chartboost SDK 5.x: the errors a failed impression reports. */
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError {
        INTERNAL, INTERNET_UNAVAILABLE, NO_AD_FOUND, SESSION_NOT_STARTED, IMPRESSION_ALREADY_VISIBLE, NO_HOST_ACTIVITY
    }

    private CBError() {
    }
}
