package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import com.calranor.redlynx.engine.Engine;
import com.facebook.AppEventsLogger;
import com.facebook.LocalGraph;
import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.GameActivity.class, instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class FacebookUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<CustomNativeActivity> controller;
    private CustomNativeActivity game;
    private FacebookUtil fb;

    @Before
    public void setUp() {
        // The active session and the graph stores are static, so they are cleared here; otherwise
        // one test's login or posts would leak into the next.
        Session.setActiveSession(null);
        LocalGraph.photos.clear();
        LocalGraph.likes.clear();
        // setup() takes the activity through create, start and resume; the helper under test is
        // the one that activity holds.
        controller = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        game = controller.get();
        fb = game.m_facebookUtil;
        // Startup work is run first and its engine calls and events are then cleared, so
        // assertions see only what each test causes.
        idle();
        Engine.received.clear();
        AppEventsLogger.logged.clear();
    }

    private static void idle() {
        // Runs every task queued on the main looper; work the helper posts there happens only when
        // this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the user on the sign-in screen the game started: refuses the given permissions, allows. */
    private void signIn(String... refused) {
        answerSignIn(android.R.id.button1, refused);
    }

    /** Unticks the refused permissions on the sign-in screen, then presses the given button. */
    private void answerSignIn(int button, String... refused) {
        ShadowActivity shadow = shadowOf(game);
        // The sign-in screen is the next activity the game started for a result; if none was
        // started, asked is null and the next line throws.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        // Each permission's checkbox is found by a view tag equal to the permission name, e.g.
        // "publish_actions".
        for (String permission : refused)
            ((CheckBox) login.getWindow().getDecorView().findViewWithTag(permission)).setChecked(false);
        login.findViewById(button).performClick();
        // Hands the LoginActivity's result code and intent back to the game as the system would,
        // then idles so the helper's session callback runs.
        shadow.receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }

    /**
     * Completes a sign-in with every permission allowed, then clears the records so a test sees
     * only calls made after login.
     */
    private void logIn() {
        fb.login(true);
        idle();
        signIn();
        Engine.received.clear();
        AppEventsLogger.logged.clear();
    }

    @Test
    public void loginOpensTheSessionAndLogoutClosesIt() {
        assertFalse(fb.isLoggedIn());
        fb.login(true);
        idle();
        signIn();
        // A finished login reports 1 to the engine, and the list must hold nothing else.
        assertEquals(Arrays.asList("sendResultCallback(1)"), Engine.received);
        assertTrue(fb.isLoggedIn());
        assertTrue(fb.getAccessToken().length() > 1);

        fb.logout();
        assertFalse(fb.isLoggedIn());
        // After logout the token is an empty string, not null.
        assertEquals("", fb.getAccessToken());
    }

    /** An 8 x 6 red PNG screenshot. */
    private String shot() throws Exception {
        File shot = folder.newFile("shot.png");
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The stream is closed before the path is returned, so the PNG is fully written when the
        // helper reads it; TemporaryFolder removes it after the test.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shot.getPath();
    }

    @Test
    public void cancelledLoginEndsItAndReportsFailure() {
        fb.login(true);
        idle();
        // button2 is the negative button, so the sign-in is cancelled; the helper must close the
        // session and report 0.
        answerSignIn(android.R.id.button2);
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(Arrays.asList("sendResultCallback(0)"), Engine.received);
    }

    @Test
    public void sharePostsThePhotoOncePublishingIsAllowed() throws Exception {
        logIn();
        fb.share("New record", shot());
        idle();
        // The share asks for publishing with a second sign-in screen, which must be answered
        // before anything is posted.
        signIn();

        assertEquals(1, LocalGraph.photos.size());
        Bundle photo = LocalGraph.photos.get(0);
        assertEquals("New record", photo.getString("message"));
        byte[] jpeg = photo.getByteArray("picture");
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(8, sent.getWidth());
        assertEquals(6, sent.getHeight());
        // 0xFF 0xD8 is the JPEG start-of-image marker: the PNG must reach the graph re-encoded as
        // a JPEG of the same 8 x 6 size.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        assertEquals(Arrays.asList("sendResultCallback(1)"), Engine.received);
        assertEquals(Arrays.asList("fb_success 1.0"), AppEventsLogger.logged);
    }

    @Test
    public void shareWhileLoggedOutSignsInThenPostsThePhoto() throws Exception {
        fb.share("New record", shot());
        idle();
        signIn();
        // Two screens are answered here: the first logs in and the second grants publishing.
        signIn();
        assertEquals(1, LocalGraph.photos.size());
        assertEquals(Arrays.asList("sendResultCallback(1)"), Engine.received);
    }

    @Test
    public void shareOfAMissingPictureReportsFailureAndPostsNothing() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no picture
        logIn();
        fb.share("New record", new File(folder.getRoot(), "gone.png").getPath());
        idle();
        // The publishing screen is still answered; only after that does the missing file make the
        // share report 0.
        signIn();
        assertTrue(LocalGraph.photos.isEmpty());
        assertEquals(Arrays.asList("sendResultCallback(0)"), Engine.received);
    }

    @Test
    public void refusedPublishingReportsFailureAndPostsNothing() {
        logIn();
        fb.share("New record", "unused.png");
        idle();
        // Unticking publish_actions refuses it, so the share must report 0 and post no photo.
        signIn("publish_actions");

        assertTrue(LocalGraph.photos.isEmpty());
        assertEquals(Arrays.asList("sendResultCallback(0)"), Engine.received);
    }

    @Test
    public void inviteWhileLoggedOutSignsInThenKeepsTheIdsTheDialogReturned() {
        // The ids arrive as one comma-separated string.
        fb.requestInvitableFriends("Ride with me", "Invite", "100002,100003");
        idle();
        signIn();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String[] ids = fb.getRequestedUserIds();
        // Sorted before comparing, so the test does not depend on the order in which the helper
        // returns the ids.
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"100002", "100003"}, ids);
        assertEquals(Arrays.asList("sendResultCallback(1)"), Engine.received);
    }

    @Test
    public void pageLikeIsReadWhenTheGameResumes() {
        logIn();
        LocalGraph.likes.put("555", "Game page");
        fb.setFbPageID("555");
        // Opening the page only starts a VIEW intent; the like is read later, when the activity
        // resumes.
        fb.openFBPage("fb://page/555");
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());

        // Pausing and resuming starts the like check, whose sign-in screen must be answered before
        // isPageLiked can turn true.
        controller.pause().resume();
        idle();
        signIn();
        assertTrue(fb.isPageLiked());
    }

    @Test
    public void openingThePageLoggedOutAsksForNothingOnResume() {
        fb.openFBPage("fb://page/555");
        controller.pause().resume();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        // Nothing was started after the VIEW intent, which shows that while logged out the resume
        // asks for no sign-in.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(fb.isPageLiked());
    }

    @Test
    public void eventsAreLoggedWithTheirParametersOnlyWhileLoggedIn() {
        fb.sendTutorialCompletedEvent();
        // The event sent while logged out is dropped, not held back: the list checked after login
        // has only the three later events.
        assertTrue(AppEventsLogger.logged.isEmpty());

        logIn();
        fb.sendPurchaseEvent(4.99, "EUR", "gems_500");
        fb.sendTutorialCompletedEvent();
        fb.sendUplayRegistrationEvent();
        assertEquals(Arrays.asList(
                "fb_mobile_purchase 4.99 {fb_content_id=gems_500, fb_currency=EUR, fb_num_items=1}",
                "fb_mobile_tutorial_completion {fb_content_id=ABCD}",
                "fb_mobile_complete_registration {fb_registration_method=UPlay}"), AppEventsLogger.logged);
    }
}
