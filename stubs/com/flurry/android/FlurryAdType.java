/* Stand-in for Flurry Ads 4.x: the kind of ad about to be shown. */
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER
}
