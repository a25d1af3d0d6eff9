/* Stand-in for Flurry Ads 4.x: where an ad space's ad goes. */
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP, BANNER_BOTTOM, FULLSCREEN
}
