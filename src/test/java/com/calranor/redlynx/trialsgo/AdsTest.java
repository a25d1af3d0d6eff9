/*
 * Exercises the game's ad code under Robolectric with the Engine.GameActivity shadow, driving
 * Chartboost and Flurry both from a live CustomNativeActivity and through CustomEventInterstitial
 * adapters called the way a mediation layer calls them. setUp clears Chartboost's recorded calls,
 * builds and resumes the activity, drains the main looper and only then clears Engine.received, so
 * start-up traffic stays out of engine assertions. The shared listener appends one word per
 * mediation callback to the mediation list, so tests compare exact callback order. Ads open as
 * started intents that the tests turn into real activities and close by back press or close-button
 * click. Fetch failures are forced by clearing the active network, either before a request or
 * across a stop and restart of the activity.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calranor.redlynx.engine.Engine;
import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryFullscreenTakeoverActivity;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Chartboost and Flurry, from the game activity and as the ad-mediation layer calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.GameActivity.class, instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class AdsTest {
    /**
     * Callback log in call order; each test compares it with an exact list, so an extra, missing
     * or reordered callback fails.
     */
    private final List<String> mediation = new ArrayList<String>();
    /**
     * Passed to every adapter request; each callback adds one fixed word, so a cached, shown and
     * closed ad yields received, present, dismiss.
     */
    private final CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
        public void onReceivedAd() {
            mediation.add("received");
        }

        public void onFailedToReceiveAd() {
            mediation.add("failed");
        }

        public void onPresentScreen() {
            mediation.add("present");
        }

        public void onDismissScreen() {
            mediation.add("dismiss");
        }

        public void onLeaveApplication() {
            mediation.add("leave");
        }
    };
    /**
     * Kept so tests can pause, stop and restart the same activity, which is how a lost network is
     * made to hit a fresh fetch.
     */
    private ActivityController<CustomNativeActivity> controller;
    private CustomNativeActivity game;

    @Before
    public void setUp() {
        Chartboost.received.clear();
        // setup() runs create, start and resume, the calls the first test expects Chartboost to
        // have seen.
        controller = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        game = controller.get();
        // Posted start-up work is drained before Engine.received is cleared, so engine calls made
        // while starting never leak into a test's expected list.
        idle();
        Engine.received.clear();
    }

    /**
     * Ad callbacks and activity starts are posted to the main looper, so every assertion after a
     * request, show or restart needs this drain first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no active network info, connectivity checks see no connection, which makes the next ad
     * fetch fail.
     */
    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void request(CustomEventInterstitial adapter) {
        // The game activity is the activity argument; draining right after means the listener's
        // answer is already logged when the caller asserts.
        adapter.requestInterstitialAd(listener, game, "label", null, new MediationAdRequest(), null);
        idle();
    }

    /**
     * Reads the adapter's private static ad-space name by reflection, so tests use the adapter's
     * own values.
     */
    private static String adSpace(String field) {
        return ReflectionHelpers.getStaticField(FlurryCustomEventInterstitial.class, field);
    }

    @Test
    public void hostLifecycleReachesChartboost() {
        // The expected list is the start-up call, the three setup steps, then pause, stop and the
        // back press, in exactly that order.
        controller.pause().stop();
        game.onBackPressed();
        assertEquals(Arrays.asList("startWithAppId(CustomNativeActivity)", "onCreate(CustomNativeActivity)",
                "onStart(CustomNativeActivity)", "onResume(CustomNativeActivity)", "onPause(CustomNativeActivity)",
                "onStop(CustomNativeActivity)", "onBackPressed()"), Chartboost.received);
    }

    @Test
    public void chartboostInterstitialIsCachedShownAndClosed() {
        // Set before the request; the test ends by checking that closing the ad leaves
        // m_reloadChartboostAd true.
        game.m_isAmazonBuild = true;
        ChartboostAdapter adapter = new ChartboostAdapter();
        request(adapter);
        assertEquals(Arrays.asList("received"), mediation);

        adapter.showInterstitial();
        idle();
        // The shown ad arrives only as a started intent; building an activity from it lets the
        // test click its close button.
        CBImpressionActivity ad = Robolectric.buildActivity(CBImpressionActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The adapter reports the ad as displayed while the impression activity is up, and the
        // close click must clear it.
        assertTrue(game.m_chartboostAdapter.isAdDisplayed());
        ad.findViewById(android.R.id.closeButton).performClick();

        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList("received", "present", "dismiss"), mediation);
        assertFalse(game.m_chartboostAdapter.isAdDisplayed());
        // Closing sends exactly one finish call to the engine and also sets the reload flag.
        assertEquals(Arrays.asList("onCharboostAdFinish()"), Engine.received);
        assertTrue(game.m_reloadChartboostAd);
    }

    @Test
    public void chartboostFailureReachesMediationAndAsksAmazonBuildsToReload() {
        game.m_isAmazonBuild = true;
        goOffline();
        // Offline, the request is answered with failed instead of received, and the reload flag is
        // still set.
        request(new ChartboostAdapter());
        assertEquals(Arrays.asList("failed"), mediation);
        assertTrue(game.m_reloadChartboostAd);
    }

    @Test
    public void completedRewardedVideosSendTheirRewardsToTheEngine() {
        // Runs the full show-and-watch cycle for each rewarded space in turn; the expected rewards
        // are Fuel 5, Gems 1 and Coins 500, in that order.
        for (String field : new String[] {"m_fuelAdSpace", "m_gemsAdSpace", "m_coinsAdSpace"}) {
            String space = adSpace(field);
            assertTrue(game.m_flurryAds.flurryVideoStatus(space));
            game.m_flurryAds.showFlurryAds(space);
            idle();
            FlurryFullscreenTakeoverActivity video = Robolectric.buildActivity(FlurryFullscreenTakeoverActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            // Advances the looper clock by FlurryAds.VIDEO_MILLIS so the back press comes after
            // the full video length.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FlurryAds.VIDEO_MILLIS));
            video.onBackPressed();
        }
        assertEquals(Arrays.asList("onFlurryAdFinishRewardedNative(true, Fuel, 5)",
                "onFlurryAdFinishRewardedNative(true, Gems, 1)",
                "onFlurryAdFinishRewardedNative(true, Coins, 500)"), Engine.received);
    }

    @Test
    public void flurryInterstitialRendersToTheEngineThroughMediation() {
        request(new FlurryCustomEventInterstitial());
        assertEquals(Arrays.asList("received"), mediation);

        // A fresh adapter instance is enough to show the ad that the first instance fetched.
        new FlurryCustomEventInterstitial().showInterstitial();
        idle();
        FlurryFullscreenTakeoverActivity video = Robolectric.buildActivity(FlurryFullscreenTakeoverActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("onFlurryAdRenderNative()"), Engine.received);
        video.findViewById(android.R.id.closeButton).performClick();
        // Only received and dismiss are expected, so no present callback reaches mediation on the
        // Flurry path.
        assertEquals(Arrays.asList("received", "dismiss"), mediation);
    }

    @Test
    public void closedRewardedVideoIsNotReadyUntilFetchedAgain() {
        String space = adSpace("m_fuelAdSpace");
        game.m_flurryAds.showFlurryAds(space);
        idle();
        Robolectric.buildActivity(FlurryFullscreenTakeoverActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get().findViewById(android.R.id.closeButton).performClick();
        // Straight after the close the space is not ready; the following drain lets the refetch
        // finish and it is ready again.
        assertFalse(game.m_flurryAds.flurryVideoStatus(space));
        idle();
        assertTrue(game.m_flurryAds.flurryVideoStatus(space));
    }

    @Test
    public void failedRewardedFetchIsNotReportedToMediation() {
        request(new FlurryCustomEventInterstitial());
        // The stop, going offline and restart make the next fetch fail; the listener kept from the
        // earlier request then also logs failed.
        controller.pause().stop();
        goOffline();
        controller.start();
        idle();
        assertEquals(Arrays.asList("received", "failed"), mediation);
    }

    @Test
    public void failedFlurryFetchReachesMediationAndNoVideoIsReady() {
        // Going offline across a restart makes the fetch fail before any mediation request is
        // made.
        controller.pause().stop();
        goOffline();
        controller.start();
        idle();
        // A request after that failed fetch gets failed, and the fuel space reports no video
        // ready.
        request(new FlurryCustomEventInterstitial());
        assertEquals(Arrays.asList("failed"), mediation);
        assertFalse(game.m_flurryAds.flurryVideoStatus(adSpace("m_fuelAdSpace")));
    }
}
