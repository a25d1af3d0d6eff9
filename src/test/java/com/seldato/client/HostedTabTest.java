package com.seldato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.calranor.redlynx.device.AndroidKeyStore;
import com.calranor.redlynx.servers.AccountServer;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.seldato.InGameSharedMethods;
import com.seldato.SeldaTo;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The account SDK set up as the game sets it up, against the account server stand-in; opens a tab
 * of its main screen as the game does. The game activity hands itself to the SDK when it resumes.
 */
public abstract class HostedTabTest {
    protected AccountServer server;
    protected Activity game;
    private ActivityController<CustomNativeActivity> gameController;
    /** The game's request that opened the login screen, for handing that screen's result back. */
    protected ShadowActivity.IntentForResult loginRequest;
    protected SharedPreferences prefs;
    protected UplayClientActivity host;
    private ActivityController<UplayClientActivity> hostController;

    @Before
    public void setUp() {
        server = AccountServer.start();
        AndroidKeyStore.install();
        // no SDK state left from an earlier test: no activity in front, no games loaded
        UplayData.INSTANCE.setCurrentActivity(null);
        UplayData.INSTANCE.games = null;
        gameController = Robolectric.buildActivity(CustomNativeActivity.class).setup();
        game = gameController.get();
        UplayData.INSTANCE.currentAction = null;
        UplayData.INSTANCE.isWelcome = false;
        UplayData.INSTANCE.uplayModule = "";
        Session.setActiveSession(null);
        InGameSharedMethods.setGameAppDelegate(game, "ANDROID", "GAME1", "genome-id", "PROD");
        SeldaTo.stopUplay();
        prefs = game.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        drain();
        if (host != null) {
            // closing the screen lets the next test start the SDK again
            host.finish();
            hostController.pause().stop().destroy();
        }
        drain();
        server.stop();
    }

    /** Lets the async tasks and loaders of this test end and post their results. */
    public static void drain() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            waitFor("the serial tasks", () -> done.getCount() == 0);
            waitFor("the task threads", HostedTabTest::workersIdle);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean workersIdle() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().contains("AsyncTask #") && t.getState() != Thread.State.WAITING
                    && t.getState() != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An SDK screen has closed: the game is in front again. */
    protected void gameInFront() {
        gameController.pause().resume();
    }

    /** The game in front opens the SDK's login screen for a result; Android starts it. */
    protected UplayLoginActivity loginScreenFromGame() {
        gameInFront();
        InGameSharedMethods.loadLoginView();
        loginRequest = shadowOf(game).getNextStartedActivityForResult();
        return Robolectric.buildActivity(UplayLoginActivity.class, loginRequest.intent).setup().get();
    }

    /** Plays the user on Facebook's sign-in screen; Android hands its result to the game. */
    protected void signInToFacebook() {
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        login.findViewById(android.R.id.button1).performClick();
        shadowOf(game).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Waits until the view shows the server's 16 px solid PNG in the colour the seed gives that image. */
    public static void showsServerImage(Supplier<View> view, int rgb) {
        waitFor("the image " + Integer.toHexString(rgb), () -> {
            Drawable d = view.get() == null ? null : ((ImageView) view.get()).getDrawable();
            Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            return b != null && b.getWidth() == 16 && b.getHeight() == 16 && b.getPixel(8, 8) == rgb;
        });
    }

    /** Logs in as the game does, through SeldaTo, and waits for the sync after the welcome. */
    protected SeldaTo login(String user, String password) {
        SeldaTo sdk = new SeldaTo(game, "PROD", "ANDROID", UplayData.INSTANCE.gCode, "genome-id");
        sdk.startLoginMethods(user, password);
        waitFor("the synced catalogues", () -> prefs.contains("UplayActionsDict") && prefs.contains("UplayRewardsDict"));
        return sdk;
    }

    /** The password is kept for the automatic login, encrypted: it reads back, but not as typed. */
    protected void passwordKeptEncrypted(String typed) {
        assertFalse(prefs.getString("password", "").contains(typed));
        assertEquals(typed, InGameSharedMethods.getUserPassword());
    }

    /** Logs in, starts the SDK as the game does and shows the tab with this tag. */
    protected Fragment openTab(String user, String password, String tag) {
        login(user, password).startUplay();
        Intent started = shadowOf(game).getNextStartedActivity();
        hostController = Robolectric.buildActivity(UplayClientActivity.class, started).setup();
        host = hostController.get();
        shadowOf(Looper.getMainLooper()).idle();
        return showTab(tag);
    }

    /** Shows the tab with this tag in the open main screen. */
    protected Fragment showTab(String tag) {
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = host.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tab);
        return tab;
    }
}
