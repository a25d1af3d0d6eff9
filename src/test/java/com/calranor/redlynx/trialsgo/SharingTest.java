/*
 * Checks how NetworkController hands sharing and links over to other apps. A numbered share kind
 * picks the MMS composer, Gmail, the default SMS app, a gallery copy or the game activity's
 * Twitter post, and each started intent is read back from the game activity. Installed apps are
 * simulated through the shadow package manager, so the share kinds on offer depend only on what a
 * test installs. The game activity shadow replaces loginToTwitter so the Twitter path can be
 * checked by its arguments alone.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.calranor.redlynx.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingTest.GameActivity.class, instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class SharingTest {
    /** Keeps what the game activity's Twitter post gets (its body is another part's). */
    @Implements(CustomNativeActivity.class)
    public static class GameActivity extends Engine.GameActivity {
        /**
         * Static so the test can read them through the class; they hold the arguments of the last
         * call.
         */
        static String twitterText, twitterFile;

        @Implementation
        public void loginToTwitter(String text, String filePath) {
            twitterText = text;
            twitterFile = filePath;
        }
    }

    /**
     * Activities the sharing code must pick out among the apps that accept shared text; NOTES is
     * an unrelated sender.
     */
    private static final ComponentName MMS = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
    private static final ComponentName GMAIL = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
    private static final ComponentName NOTES = new ComponentName("org.notes", "org.notes.ShareActivity");
    private CustomNativeActivity game;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs an app whose activity takes shared text, as the device's apps do. */
    private void installSender(ComponentName app) throws Exception {
        // An activity counts as a sender only with an ACTION_SEND filter for text/plain, which is
        // added next.
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void smsAndMailStartTheSendIntentWithSubjectAndText() throws Exception {
        // NOTES is installed first, so the test shows that kind 2 picks MMS by name and not just
        // the first sender found.
        installSender(NOTES);
        installSender(MMS);
        installSender(GMAIL);

        // The path is the string "null", which means no attachment, so no EXTRA_STREAM is set.
        NetworkController.sharing(2, "Record", "I beat 1:02", "null");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(MMS, sms.getComponent());
        assertEquals("Record", sms.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I beat 1:02", sms.getStringExtra(Intent.EXTRA_TEXT));
        // The text goes into sms_body as well as EXTRA_TEXT.
        assertEquals("I beat 1:02", sms.getStringExtra("sms_body"));
        assertNull(sms.getExtras().get(Intent.EXTRA_STREAM));

        NetworkController.sharing(4, "Record", "Look", "/sdcard/shot.jpg");
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(GMAIL, mail.getComponent());
        assertEquals("Look", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/shot.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void featuresFollowTheAppsOnTheDevice() throws Exception {
        assertFalse(NetworkController.isFeatureAvailable(0));
        installSender(NOTES);
        // Kind 0 needs any text sender, but kinds 2 and 4 need their own composer, so NOTES alone
        // is not enough for them.
        assertTrue(NetworkController.isFeatureAvailable(0));
        assertFalse(NetworkController.isFeatureAvailable(2));
        assertFalse(NetworkController.isFeatureAvailable(4));

        // a default SMS app that is none of the known composers
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.texts");
        // Kind 3 follows the device's default SMS package, even one the sharing code does not
        // know.
        assertTrue(NetworkController.isFeatureAvailable(3));
        NetworkController.sharing(3, "Record", "Hi", "null");
        assertEquals("org.texts", shadowOf(game).getNextStartedActivity().getPackage());

        installSender(GMAIL);
        assertTrue(NetworkController.isFeatureAvailable(4));
    }

    @Test
    public void screenshotIsCopiedUnderItsGmtNameAndScanned() throws Exception {
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMdd-HHmmss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        TimeZone local = TimeZone.getDefault();
        // A default zone 14 hours ahead of GMT makes any name built in local time fall outside the
        // GMT range checked below; finally restores the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        String before, after;
        try {
            // before and after bracket the call, so the copy's name must sort between them.
            before = "screenshot_" + gmt.format(new Date()) + ".jpg";
            NetworkController.sharing(5, "", "", shot.getPath());
            after = "screenshot_" + gmt.format(new Date()) + ".jpg";
        } finally {
            TimeZone.setDefault(local);
        }

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must be the media scan of the copy.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File copy = new File(scan.getData().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                copy.getParentFile().getParentFile());
        String name = copy.getName();
        assertTrue(name, name.compareTo(before) >= 0 && name.compareTo(after) <= 0);
        assertEquals(List.of((byte) 0xFF, (byte) 0xD8, (byte) 1, (byte) 2, (byte) 3),
                List.of(box(Files.readAllBytes(copy.toPath()))));
    }

    /**
     * Copies each byte into a Byte so the bytes can be compared as a list.
     */
    private static Byte[] box(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            boxed[i] = bytes[i];
        }
        return boxed;
    }

    @Test
    public void twitterShareGoesToTheGameActivity() {
        NetworkController.sharing(0, "Record", "New record!", "/sdcard/shot.jpg");
        assertEquals("New record!", GameActivity.twitterText);
        assertEquals("/sdcard/shot.jpg", GameActivity.twitterFile);
    }

    @Test
    public void linksOpenTheFacebookAppOnlyWhenInstalledAndSupportMailOpens() {
        NetworkController.openURL("fb://page/1", "https://example.org/page");
        assertEquals(Uri.parse("https://example.org/page"), shadowOf(game).getNextStartedActivity().getData());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        packages.installPackage(facebook);
        NetworkController.openURL("fb://page/1", "https://example.org/page");
        assertEquals(Uri.parse("fb://page/1"), shadowOf(game).getNextStartedActivity().getData());

        // The mailto address becomes the VIEW intent's data, with the subject and text as extras.
        NetworkController.maitToSupport("Help", "My save is gone", "mailto:support@example.org");
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.org"), mail.getData());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My save is gone", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
