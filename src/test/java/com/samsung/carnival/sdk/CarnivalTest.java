/*
 * Exercises the Carnival SDK and its SamsungSSO sign-in under Robolectric, with a local
 * CarnivalServer whose URL is set as Carnival.SERVER_PROPERTY. setUp fakes a device by forcing the
 * manufacturer field and installing the account app as a package with a token activity. It also
 * adds an account of that app's type to AccountManager and installs the Carnival package with a
 * launcher activity; tearDown undoes the process-wide parts. Tests launch CustomNativeActivity,
 * connect through the CarnivalApiClient singleton, and play the account app by answering its token
 * request with a result intent. Callbacks write into Outcome objects that await polls while
 * pumping the main looper, and popups are found by walking the window's view tree.
 */
package com.samsung.carnival.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.redlynx.trialsfrontier.ggpj.R;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.samsung.carnival.sdk.entities.UnclaimedVirtualPrize;
import com.samsung.carnival.sdk.http.ResponseError;
import com.samsung.carnival.sdk.views.BookmarkButton;
import com.calranor.redlynx.servers.CarnivalServer;
import com.samsung.sso_sdk.SamsungSSO;
import com.samsung.sso_sdk.SamsungSSOBuilder;
import com.samsung.sso_sdk.SamsungSSOListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CarnivalTest {
    /**
     * Package name of the account app, also used as the AccountManager account type, so
     * hasSamsungAccount sees the added account.
     */
    private static final String ACCOUNT_APP = "com.osp.app.signin";
    /**
     * The action the SDK uses to ask the account app for a token; answerTokenRequest checks every
     * request against it.
     */
    private static final String TOKEN_ACTION = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN";

    private Application app;
    /**
     * Holds the real Build.MANUFACTURER so tearDown can restore the static field that setUp
     * overwrites.
     */
    private String manufacturer;
    private CarnivalServer server;
    /**
     * Stays null unless launchGame ran, so tearDown only drives a lifecycle that exists.
     */
    private ActivityController<CustomNativeActivity> controller;
    private CustomNativeActivity activity;
    private CarnivalApiClient client;

    /** What a connect or a call handed to its callback. */
    private static class Outcome {
        /**
         * Set last-written-first by the callbacks; await polls this flag, so the other fields are
         * read only after it turns true.
         */
        boolean done;
        String welcome;
        /**
         * Holds the prize list from connect, or whatever result a Carnival.Callback received.
         */
        Object result;
        ResponseError error;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        // The server is live for GB only; a SIM country of "fr" is refused in
        // connectFromCountryNotLiveGivesAccessError.
        server = new CarnivalServer("GB");
        System.setProperty(Carnival.SERVER_PROPERTY, server.start());
        // Version 150200 makes token requests start the app's activity; reinstalling as 150199
        // later switches them to a broadcast.
        installSamsungAccountApp(150200);
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", ACCOUNT_APP));
        // A launcher activity is registered so the popup's button has a Carnival activity to
        // start.
        install(Carnival.CARNIVAL_PACKAGE, 1, "Main", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pausing, stopping and destroying ends the activity before the server goes away.
            controller.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty(Carnival.SERVER_PROPERTY);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /**
     * Registers a package with an activity and an intent filter, so intents with the filter's
     * action resolve to that component.
     */
    private void install(String pkg, int versionCode, String activityName, IntentFilter filter, String category)
            throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + "." + activityName);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // A null category leaves the filter with its action only.
        if (category != null) {
            filter.addCategory(category);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void installSamsungAccountApp(int versionCode) throws Exception {
        install(ACCOUNT_APP, versionCode, "Token", new IntentFilter(TOKEN_ACTION), Intent.CATEGORY_DEFAULT);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline, checked before each sleep, so a condition that never comes true
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Idling after each sleep runs callbacks that background threads posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the popups on screen and waiting go away. */
    private static void passTime() {
        // Advances Robolectric's clock by a minute and runs every delayed task due in that time,
        // such as popup dismissals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    private void launchGame() {
        controller = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        activity = controller.get();
        // The SIM country must match the server's live region; tests that need another country set
        // it again after this.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        // The client is a singleton read after the activity exists, so it is bound to this run's
        // activity.
        client = CarnivalApiClient.getInstance();
    }

    private Outcome connect() {
        final Outcome outcome = new Outcome();
        client.connect(new Carnival.ConnectionCallback() {
            @Override
            public void onComplete(String welcome, List<UnclaimedVirtualPrize> prizes, ResponseError error) {
                outcome.done = true;
                outcome.welcome = welcome;
                outcome.result = prizes;
                outcome.error = error;
            }
        });
        return outcome;
    }

    /**
     * Adapts any Carnival.Callback to an Outcome, so each test can await the same done flag
     * whatever the result type.
     */
    private <C> Carnival.Callback<C> into(final Outcome outcome) {
        return new Carnival.Callback<C>() {
            @Override
            public void onComplete(C result, ResponseError error) {
                outcome.done = true;
                outcome.result = result;
                outcome.error = error;
            }
        };
    }

    /** Answers the game's next token request as the Samsung Account app would. */
    private Intent answerTokenRequest(String token) throws InterruptedException {
        // peek does not consume the request, so the later get still returns it; the wait covers a
        // request started from a network thread.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TOKEN_ACTION, request.intent.getAction());
        // Delivering the result to the activity is what hands the token back to the SDK, as the
        // real app's reply would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
        // Returned so tests can inspect the extras the SDK sent, such as client_id or
        // expired_access_token.
        return request.intent;
    }

    /**
     * Answers exactly one token request, so it only fits cases where the server accepts the first
     * token.
     */
    private Outcome signIn(String token) throws InterruptedException {
        Outcome outcome = connect();
        answerTokenRequest(token);
        await(() -> outcome.done);
        return outcome;
    }

    @SuppressWarnings("unchecked")
    private static List<String> messages(Object prizes) {
        List<String> messages = new ArrayList<String>();
        // Unchecked cast: the argument must be the prize list from a connect or claim outcome.
        for (UnclaimedVirtualPrize prize : (List<UnclaimedVirtualPrize>) prizes) {
            messages.add(prize.getMessage());
        }
        return messages;
    }

    /** The popup messages on screen. */
    private List<TextView> popups() {
        // Empty means no popup is on screen; the list is in view-tree order.
        List<TextView> found = new ArrayList<TextView>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth-first walk that keeps TextViews with the id R.id.message, whatever their depth under
     * the decor view.
     */
    private static void collect(View view, List<TextView> found) {
        if (view.getId() == R.id.message && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private String popupText() {
        List<TextView> shown = popups();
        // Exactly one popup must be showing, so tests call passTime between popups to clear the
        // previous one.
        assertEquals(1, shown.size());
        return shown.get(0).getText().toString();
    }

    // S1: Samsung Account sign-in

    private static SamsungSSO sso(final Activity host, final List<String> heard) {
        // The listener turns each result into a string, "token X" or "failed message", so tests
        // compare one ordered list.
        return new SamsungSSOBuilder(new SamsungSSOListener() {
            public Activity getActivity() {
                return host;
            }

            public void onSuccessfulLogin(String token) {
                heard.add("token " + token);
            }

            public void onFailedLogin(String message) {
                heard.add("failed " + message);
            }
        }).clientId("client").clientSecret("secret").packageName("game.package").build(true);
    }

    @Test
    public void samsungAccountSignInFollowsAccountAndAppAndReportsItsResult() throws Exception {
        final List<String> heard = new ArrayList<String>();
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SamsungSSO sso = sso(host, heard);
        assertTrue(sso.canDoSSO());
        assertTrue(sso.hasSamsungAccount());

        // Version 150200 is installed and the account exists, so the request is started as an
        // activity for result.
        sso.requestAccessToken();
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(TOKEN_ACTION, request.intent.getAction());
        assertEquals("client", request.intent.getStringExtra("client_id"));
        assertEquals("secret", request.intent.getStringExtra("client_secret"));
        // RESULT_OK with an access_token extra is reported as a successful login carrying that
        // token.
        sso.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", "t-1"));
        // Any other result code is reported as a failure with the error_message extra, here giving
        // "failed network down".
        sso.onActivityResult(request.requestCode, 1, new Intent().putExtra("error_message", "network down"));
        assertEquals(List.of("token t-1", "failed network down"), heard);

        sso.signUpSamsung(true);
        request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT", request.intent.getAction());
        assertEquals("game.package", request.intent.getStringExtra("mypackage"));
        sso.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(TOKEN_ACTION, shadowOf(host).getNextStartedActivityForResult().intent.getAction());

        // an older Samsung Account app gets a broadcast; no account or another maker: no SSO
        installSamsungAccountApp(150199);
        // With the lower version no activity is started; the request goes out as a broadcast
        // instead.
        sso.requestAccessToken();
        assertEquals("com.msc.action.ACCESSTOKEN_V02_REQUEST",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // Without an account of the app's type, hasSamsungAccount turns false even though the app
        // is installed.
        assertFalse(sso.hasSamsungAccount());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        assertFalse(sso.canDoSSO());
    }

    @Test
    public void samsungSignInWithoutTheAccountAppsScreensReportsFailure() throws Exception {
        List<String> heard = new ArrayList<String>();
        SamsungSSO sso = sso(Robolectric.buildActivity(Activity.class).setup().get(), heard);
        // Disabling the token activity leaves nothing to resolve the token intent, which is
        // reported as "Intent not found.".
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(ACCOUNT_APP, ACCOUNT_APP + ".Token"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        sso.requestAccessToken();
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(app.getPackageManager()).removePackage(ACCOUNT_APP);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when an intent
        // resolves to nothing; the sign-up with the package removed hits that.
        shadowOf(app).checkActivities(true);
        sso.signUpSamsung();
        assertEquals(2, heard.size());
        assertEquals("failed Intent not found.", heard.get(0));
        // Only the prefix is fixed, because the second failure message is not pinned.
        assertTrue(heard.get(1).startsWith("failed "));
    }

    // S2: connect

    @Test
    public void connectSignsInShowsWelcomeAndReturnsUnclaimedPrizes() throws Exception {
        // Links the token to a Carnival id; the awarded prize is what the welcome line at 452
        // counts.
        server.addSamsungToken("sa-token", "samsung-1");
        server.awardPrize("samsung-1", "500 coins");
        launchGame();
        client.setPopupSize(Carnival.PopupSize.BIG);

        Outcome outcome = connect();
        // The SDK must send the client id from the game's resources in its token request.
        Intent request = answerTokenRequest("sa-token");
        assertEquals(app.getString(R.string.samsung_client_id), request.getStringExtra("client_id"));
        await(() -> outcome.done);

        assertNull(outcome.error);
        assertEquals("Welcome, 1 prize is waiting", outcome.welcome);
        assertEquals(List.of("500 coins"), messages(outcome.result));
        assertTrue(client.isActive());
        assertEquals("samsung-1", client.getCarnivalId());
        assertEquals(outcome.welcome, popupText());
        // Text size is in pixels, so the expected value is 22 times scaledDensity, e.g. 22 px at
        // 1.0 or 44 px at 2.0.
        assertEquals(22 * app.getResources().getDisplayMetrics().scaledDensity, popups().get(0).getTextSize(), 0.01);
    }

    @Test
    public void connectFromCountryNotLiveGivesAccessError() throws Exception {
        launchGame();
        // Overrides the "gb" set by launchGame, so connect sees a country the server does not
        // serve.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");

        Outcome outcome = connect();
        await(() -> outcome.done);

        assertTrue(outcome.error.getException() instanceof Carnival.SdkAccessException);
        assertEquals("SDK is not available for current provider's region", outcome.error.getMessage());
        assertFalse(client.isAvailable());
        // No token request was started: the region check fails before any sign-in.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rejectedSamsungTokenIsRefreshedOnce() throws Exception {
        // Only the fresh token is known to the server, so the first token given is rejected.
        server.addSamsungToken("fresh-token", "samsung-1");
        launchGame();

        Outcome outcome = connect();
        answerTokenRequest("stale-token");
        Intent refresh = answerTokenRequest("fresh-token");
        await(() -> outcome.done);

        // The second request carries the rejected token as expired_access_token, showing the SDK
        // asks again only after a rejection.
        assertEquals("stale-token", refresh.getStringExtra("expired_access_token"));
        assertNull(outcome.error);
        assertTrue(client.isAuthenticated());
    }

    // S3: activity and prizes

    @Test
    public void activityIsCompletedAndItsPrizeClaimedOnce() throws Exception {
        server.addSamsungToken("sa-token", "samsung-1");
        server.addActivity("ride-5-km", "Ride 5 km today", "Gold helmet");
        launchGame();
        signIn("sa-token");
        passTime();

        Outcome current = new Outcome();
        client.loadCurrentActivity(into(current));
        await(() -> current.done);
        // Fully qualified because android.app.Activity is imported under the same simple name.
        com.samsung.carnival.sdk.entities.Activity quest = (com.samsung.carnival.sdk.entities.Activity) current.result;
        assertEquals("ride-5-km", quest.getSlug());
        assertEquals("Ride 5 km today", popupText());
        passTime();

        Outcome completed = new Outcome();
        // Completing the activity awards its prize, whose text is shown as a popup.
        client.completeActivity(quest, into(completed));
        await(() -> completed.done);
        assertNull(completed.error);
        assertEquals("Gold helmet", popupText());
        passTime();

        // A new connect reports the prize just earned as unclaimed.
        Outcome again = signIn("sa-token");
        assertEquals(List.of("Gold helmet"), messages(again.result));
        Outcome claimed = new Outcome();
        @SuppressWarnings("unchecked")
        List<UnclaimedVirtualPrize> prizes = (List<UnclaimedVirtualPrize>) again.result;
        // Claiming returns the claimed prizes; the connect at 522 then reports none, so each prize
        // is claimed once.
        client.itemsDelivered(prizes, into(claimed));
        await(() -> claimed.done);
        assertEquals(List.of("Gold helmet"), messages(claimed.result));
        assertEquals(Collections.emptyList(), messages(signIn("sa-token").result));
        passTime();

        // nothing left to do: the server's error title is shown
        Outcome none = new Outcome();
        client.loadCurrentActivity(into(none));
        await(() -> none.done);
        assertNotNull(none.error);
        // With no running activity the error carries the server's title, which is still shown as a
        // popup.
        assertEquals("No activity is running right now", popupText());
    }

    @Test
    public void claimWithBrokenPrizeJsonFailsTheClaimAndSendsNothing() throws Exception {
        server.addSamsungToken("sa-token", "samsung-1");
        launchGame();
        signIn("sa-token");
        // A NaN amount makes the prize impossible to send as JSON.
        UnclaimedVirtualPrize broken = new UnclaimedVirtualPrize(
                new JSONObject(Collections.singletonMap("amount", Double.NaN)));

        Outcome claimed = new Outcome();
        client.itemsDelivered(List.of(broken), into(claimed));
        // No await here: the callback must already have run, so the failure is reported
        // synchronously.
        assertTrue(claimed.done);
        assertTrue(claimed.error.getException().getCause() instanceof JSONException);
        passTime();
        // Gives any stray request time to reach the server before the log is searched, so an
        // absent "claim" means none was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.received.toString().contains("claim"));
    }

    // S4: views

    @Test
    public void popupButtonOpensCarnivalAndBookmarkShowsImportantPopupAgain() throws Exception {
        server.addSamsungToken("sa-token", "samsung-1");
        server.addActivity("jump", "Jump 10 m", "Boots");
        launchGame();
        BookmarkButton bookmark = new BookmarkButton(activity);
        // Registered before sign-in; it stays hidden until some popup has been shown.
        client.initializeBookmark(bookmark);
        assertEquals(View.INVISIBLE, bookmark.getVisibility());
        signIn("sa-token");
        passTime();

        client.loadCurrentActivity(into(new Outcome()));
        await(() -> !popups().isEmpty());
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        ((View) popups().get(0).getParent()).findViewById(R.id.carnival_button).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Carnival.CARNIVAL_PACKAGE, launched.getComponent().getPackageName());
        passTime();
        assertTrue(popups().isEmpty());

        bookmark.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the bookmark shows the last important popup again, here the activity text.
        assertEquals("Jump 10 m", popupText());
    }
}
