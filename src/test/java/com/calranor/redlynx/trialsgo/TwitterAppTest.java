/*
 * Drives the game's share-to-Twitter flow end to end under Robolectric against a local
 * TwitterServer, whose URL is published as a system property in setUp and cleared in tearDown.
 * Each test starts a fresh server and CustomNativeActivity, then triggers a share or an authorize
 * call. The authorize helper then plays the WebView's part: it fetches the authorize page itself
 * and hands the redirect target to the dialog's WebViewClient. Results are checked through the
 * statuses the server recorded and through what TwitterSession reads back. The await helper
 * connects the test thread to the network threads by pumping the main looper between short sleeps.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calranor.redlynx.engine.Engine;
import com.calranor.redlynx.servers.TwitterServer;
import com.calranor.redlynx.trialsfrontier.ggpj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.GameActivity.class, instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class TwitterAppTest {
    /**
     * Gives each test an empty directory for the picture file, and JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TwitterServer server;
    private CustomNativeActivity game;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server gets the same consumer key and secret the app reads from its resources, so
        // the app's signed requests are accepted; the third test shows a key the server does not
        // know is refused.
        server = new TwitterServer(app.getString(R.string.twitter_consumer_key),
                app.getString(R.string.twitter_consumer_secret)).start();
        // Set before the activity is built, so the app code already sees the local URL when the
        // activity is created.
        System.setProperty(TwitterServer.PROPERTY, server.url());
        // setup() runs the activity through create, start and resume, so it can show dialogs at
        // once.
        game = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The property is process-wide, so it is cleared here and does not outlive the test.
        System.clearProperty(TwitterServer.PROPERTY);
        server.stop();
    }

    /** Runs the main looper until the condition holds (the network runs on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after at most 500 rounds of about 20 ms, roughly ten seconds, and stops early
        // as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout the loop just ends, and this final check is what fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static WebView awaitAuthorizePage() throws InterruptedException {
        // Both checks are needed: the latest dialog may be another kind, or may exist but not be
        // showing yet.
        await(() -> ShadowDialog.getLatestDialog() instanceof TwitterDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Relies on the WebView being the first child of the dialog's content view; any other
        // layout breaks this cast.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Plays the WebView: loads the authorize page and follows its redirect to the callback. */
    private static void authorize() throws Exception {
        WebView web = awaitAuthorizePage();
        // Robolectric's WebView only records the URL it was told to load, so the test fetches the
        // authorize page itself.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are turned off so the 302 and its Location header stay visible instead of
        // being followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Passing the callback URL to the client must return true, meaning the client handled it;
        // this step finishes authorization.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareAuthorizesOnceThenPostsThePictureAndLaterTexts() throws Exception {
        File shot = folder.newFile("shot.jpg");
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 0, 13, 10, (byte) 0xff, (byte) 0xd9};
        Files.write(shot.toPath(), picture);

        // No token is stored yet, so this share has to open the authorize dialog that authorize()
        // waits for.
        game.loginToTwitter("New record!", shot.getPath());
        authorize();
        await(() -> server.statuses.size() == 1);
        assertEquals("New record!", server.statuses.get(0).text);
        assertArrayEquals(picture, server.statuses.get(0).media);
        // A new session shows what the first share persisted, not state held in memory by the app
        // object.
        TwitterSession session = new TwitterSession(game);
        assertNotNull(session.getAccessToken());
        assertEquals(TwitterServer.USER_NAME, session.getUsername());

        // Snapshot of the dialog count; the same count after the second share proves no new
        // authorize dialog opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        NetworkController.sharing(0, "Trials", "Again & again", "null");
        await(() -> server.statuses.size() == 2);
        assertEquals("Again & again", server.statuses.get(1).text);
        assertNull(server.statuses.get(1).media);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void resetForgetsTheTokenSoTheNextShareAuthorizesAgain() throws Exception {
        game.loginToTwitter("One", null);
        authorize();
        await(() -> server.statuses.size() == 1);

        TwitterApp.getInstance().resetAccessToken();
        assertNull(new TwitterSession(game).getAccessToken());
        // After the reset the share has to ask again; without a second dialog, authorize() would
        // time out waiting for it.
        game.loginToTwitter("Two", null);
        authorize();
        await(() -> server.statuses.size() == 2);
    }

    @Test
    public void refusedRequestTokenAndFailedPageReachTheListener() throws Exception {
        // Both attempts report into this list, so the final check covers the order and count of
        // every callback.
        final List<String> heard = new ArrayList<String>();
        TwitterApp.TwDialogListener listener = new TwitterApp.TwDialogListener() {
            public void onComplete(String value) {
                heard.add("complete");
            }

            public void onError(String value) {
                heard.add(value);
            }
        };
        // The server does not know this key, so the request for a request token fails before any
        // dialog opens.
        TwitterApp unknownApp = new TwitterApp(game, "unknown-app", "unknown-secret");
        unknownApp.setListener(listener);
        unknownApp.authorize();
        await(() -> heard.size() == 1);
        assertEquals("Error getting request token", heard.get(0));

        TwitterApp app = new TwitterApp(game, game.getString(R.string.twitter_consumer_key),
                game.getString(R.string.twitter_consumer_secret));
        app.setListener(listener);
        app.authorize();
        WebView web = awaitAuthorizePage();
        // Simulates a failed page load for the authorize URL, with no network involved.
        web.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(web).getLastLoadedUrl());
        // Comparing the whole list also proves onComplete was never called by either app.
        assertEquals(Arrays.asList("Error getting request token", "Failed opening authorization page"), heard);
        assertTrue(server.statuses.isEmpty());
    }
}
