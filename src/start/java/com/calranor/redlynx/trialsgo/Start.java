/*
 * main runs the single start() method through JUnit. start() first brings up local servers,
 * publishes their URLs through system properties and installs the keystore. It then builds the
 * activity for the chosen entry and idles the main looper so pending work can finish. Finally it
 * prints the visible texts and draws the window and every showing dialog onto one bitmap.
 */
package com.calranor.redlynx.trialsgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.redlynx.engine.Engine;
import com.calranor.redlynx.device.AndroidKeyStore;
import com.calranor.redlynx.servers.AccountServer;
import com.calranor.redlynx.servers.CarnivalServer;
import com.calranor.redlynx.servers.TwitterServer;
import com.calranor.redlynx.trialsfrontier.ggpj.R;
import com.samsung.carnival.sdk.Carnival;
import com.seldato.SeldaTo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test; the test run leaves it out): plays Android's part under Robolectric and
 * the engine's through its stand-in, launches the entry point named by -Dstart.entry, prints the
 * texts on screen and writes a picture of the window to target/screen-ENTRY.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.GameActivity.class, Engine.Sound.class, Engine.Network.class, Start.RealTabHost.class,
        Start.RealTabSpec.class},
        instrumentedPackages = "com.calranor.redlynx.trialsgo")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Lets Android's own TabHost run, so tabs are drawn in their tab bar as on a device. */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    // An empty shadow listed in @Config alongside RealTabHost, so TabSpec keeps its own Android
    // behaviour.
    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Runs the class as a plain program: JUnitCore executes the method, each failure's trace goes
    // to stderr, and the exit code is 0 only on success.
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Without -Dstart.entry, the launcher activity is shown.
        String entry = System.getProperty("start.entry", "launcher");
        Context app = RuntimeEnvironment.getApplication();
        TwitterServer twitter = new TwitterServer(app.getString(R.string.twitter_consumer_key),
                app.getString(R.string.twitter_consumer_secret)).start();
        // The servers start before any activity, so code that reads these properties during launch
        // already finds their URLs.
        System.setProperty(TwitterServer.PROPERTY, twitter.url());
        System.setProperty(Carnival.SERVER_PROPERTY, new CarnivalServer("GB", "US").start());
        AccountServer.start();
        // Android's keystore, which the account SDK keeps its password key in
        AndroidKeyStore.install();
        Activity activity;
        // Each entry builds a different activity. An unknown name throws before anything is drawn,
        // and the message lists the accepted names.
        switch (entry) {
            case "launcher":
                activity = launch(ExpansionDownloaderActivity.class);
                break;
            case "game":
                activity = launch(CustomNativeActivity.class);
                break;
            case "support":
                activity = launch(CustomerSupport.class);
                break;
            case "uplay":
            case "login":
                // the game sets up the account SDK and opens its main screen or its login screen
                CustomNativeActivity game = launch(CustomNativeActivity.class);
                SeldaTo seldaTo = new SeldaTo(game, "PROD", "ANDROID", "GAME1", "genome-id");
                if (entry.equals("uplay")) {
                    // the main screen is for a logged-in player: log in a seeded account first
                    seldaTo.startLoginMethods("player@example.com", "Secret123");
                    // Polls every 10 ms, idling the main looper, until both dictionaries appear in
                    // the preferences or 10 seconds pass. The main screen is opened in either
                    // case.
                    android.content.SharedPreferences prefs = game.getSharedPreferences("UPLAY", 0);
                    for (long end = System.currentTimeMillis() + 10000; !(prefs.contains("UplayActionsDict")
                            && prefs.contains("UplayRewardsDict"))
                            && System.currentTimeMillis() < end; Thread.sleep(10))
                        shadowOf(Looper.getMainLooper()).idle();
                    seldaTo.startUplay();
                }
                else
                    seldaTo.openLogin();
                // Under Robolectric the screen the SDK asks for is only recorded, not started, so
                // launchStarted builds it here.
                activity = launchStarted(game);
                break;
            default:
                throw new IllegalArgumentException("unknown entry point " + entry
                        + "; one of: launcher, game, support, uplay, login");
        }
        // A hundred idle passes, 10 ms apart, allow at least a second for posted work and
        // background results to reach the screen.
        for (int i = 0; i < 100; i++, Thread.sleep(10)) // lets the screen's loads under way finish
            shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size. Dialogs are drawn onto the same canvas
        // afterwards, so they appear on top of the screen.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialog list can hold dialogs that have since closed, so only those still
            // showing are printed and drawn.
            if (!dialog.isShowing())
                continue;
            View window = dialog.getWindow().getDecorView();
            System.out.println("== dialog ==");
            printTexts(window);
            canvas.save();
            // Centres the dialog on the picture. A 1080 by 1920 screen and an 800 by 600 dialog
            // give an offset of 140, 660.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screen-" + entry + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    // setup() runs create, start, postCreate, resume and visible, so the returned activity is
    // already resumed with its views laid out.
    private static <T extends Activity> T launch(Class<T> activityClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Starts the activity that the given one asked for, as Android would. */
    private static Activity launchStarted(Activity from) throws ClassNotFoundException {
        // Takes the next recorded intent from the given activity. If none was started, this is
        // null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> started = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(started, intent).setup().get();
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so whole hidden branches are skipped and their texts are
        // not printed.
        if (!view.isShown())
            return;
        // Empty text views are skipped. The walk is depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
