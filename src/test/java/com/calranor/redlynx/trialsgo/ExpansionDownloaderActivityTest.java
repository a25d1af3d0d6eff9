/*
 * Tests ExpansionDownloaderActivity in four areas: the dialog shown when the licence check is
 * refused, how download-service reports update the status text, progress bar and pause button,
 * checking and extracting the expansion zip before the game starts, and forwarding to the game
 * when the launcher is brought to front. setUp creates a real ExpansionDownloaderService and
 * registers its binder, so the activity's bind call connects to that instance and the tests can
 * read its flags. Service reports are injected as Messages sent to the activity's client
 * messenger, taken from a private field by reflection. Expansion files are written to the path
 * Helpers computes, with the zip at the end of a file of the exact size under test. The validate
 * helper waits for AsyncTask's serial executor, where the check's background work runs, then
 * drains the main looper for its result.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calranor.redlynx.trialsfrontier.ggpj.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderActivityTest {
    /**
     * Size of the expansion file in the passing tests; expansionFileOfWrongSizeIsNotAccepted shows
     * one byte less is refused.
     */
    private static final long OBB_SIZE = 144801967L;
    private Application app;
    private ExpansionDownloaderService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(ExpansionDownloaderService.class);
        // Binding the component to this service's binder lets the activity reach this instance, so
        // service.getDownloadFlags() reflects what the activity asked for.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExpansionDownloaderService.class), service.onBind(null));
    }

    private ExpansionDownloaderActivity launch() {
        ExpansionDownloaderActivity activity =
                Robolectric.buildActivity(ExpansionDownloaderActivity.class).setup().get();
        // Draining after setup lets the bind, the service's first state report and the licence
        // dialog all happen before the test asserts.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(ExpansionDownloaderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void addGoogleAccount() {
        // Adds a com.google account; the refused-licence dialog and the connecting status text
        // change when one exists.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    }

    // G1: the licence is always refused; the dialog depends on network and account

    @Test
    public void refusedLicenceWithoutNetworkOffersWifiSettings() {
        // No active network: the refused-licence dialog offers Wi-Fi settings on its negative
        // button.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ExpansionDownloaderActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention !!", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.text_network_error), shadowOf(dialog).getMessage().toString());
        Button other = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.text_button_wifi_settings), other.getText().toString());
        // That button opens Wi-Fi settings and also finishes the activity.
        other.performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLicenceWithoutGoogleAccountOffersAddAccount() {
        // Network present but no account: the message asks for a retry and the negative button
        // opens add-account limited to com.google.
        ExpansionDownloaderActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_google_validation_failed_retry),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, started.getAction());
        assertEquals("com.google", started.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)[0]);
    }

    @Test
    public void refusedLicenceWithAccountOffersStoreAndExitFinishes() {
        addGoogleAccount();
        ExpansionDownloaderActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_License_Validation_error), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.text_button_google_store),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // With an account the positive button exits: the activity finishes and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // G2: the download service's reports drive the screen

    private void report(ExpansionDownloaderActivity activity, int what, int state, Object obj) throws Exception {
        // The private stub's messenger is the one the service would send reports to.
        IStub stub = ReflectionHelpers.getField(activity, "mDownloaderClientStub");
        Messenger client = stub.getMessenger();
        // what selects the report kind, arg1 carries the download state and obj the progress info;
        // the drain lets the activity's handler run.
        client.send(Message.obtain(null, what, state, 0, obj));
        idle();
    }

    @Test
    public void downloadReportsDriveStatusProgressAndPauseButton() throws Exception {
        addGoogleAccount();
        ExpansionDownloaderActivity activity = launch();
        // the service answered the client's connection with its idle state
        assertEquals(app.getString(R.string.state_idle), text(activity, R.id.statusText));

        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_CONNECTING, null);
        assertEquals(app.getString(R.string.state_connecting), text(activity, R.id.statusText));

        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_DOWNLOADING, null);
        // 64000 of 256000 bytes on a bar of max 1000 gives 64000 * 1000 / 256000 = 250, shown as
        // 25%.
        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0,
                new DownloadProgressInfo(256000, 64000, 10, 1f));
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        assertEquals(1000, bar.getMax());
        assertEquals(250, bar.getProgress());
        assertEquals("25%", text(activity, R.id.progressAsPercentage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

        Button pause = activity.findViewById(R.id.pauseButton);
        assertEquals(R.drawable.button_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        // First click pauses, showing the play icon and the paused-by-request text; the second
        // click below resumes and restores the pause icon.
        pause.performClick();
        idle();
        assertEquals(R.drawable.button_play, shadowOf(pause.getBackground()).getCreatedFromResId());
        assertEquals(app.getString(R.string.state_paused_by_request), text(activity, R.id.statusText));

        pause.performClick();
        idle();
        assertEquals(R.drawable.button_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        assertEquals(app.getString(R.string.state_downloading), text(activity, R.id.statusText));
    }

    @Test
    public void connectingWithoutGoogleAccountSaysSoAndHidesPause() throws Exception {
        ExpansionDownloaderActivity activity = launch();
        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_CONNECTING, null);
        // Without an account the connecting state shows the validation-failure text instead, and
        // the pause button is hidden.
        assertEquals(app.getString(R.string.text_google_validation_failed), text(activity, R.id.statusText));
        assertEquals(View.GONE, activity.findViewById(R.id.pauseButton).getVisibility());
    }

    @Test
    public void cellularPauseAsksAndResumesOverCellular() throws Exception {
        addGoogleAccount();
        ExpansionDownloaderActivity activity = launch();
        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, null);
        // This pause hides the dashboard and asks; the positive answer sets download-over-cellular
        // on the service and shows the dashboard again.
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_paused_cellular), shadowOf(ask).getMessage().toString());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, service.getDownloadFlags());
        assertEquals(app.getString(R.string.state_downloading), text(activity, R.id.statusText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cellularQuestionGoesAwayWhenWifiReturns() throws Exception {
        addGoogleAccount();
        ExpansionDownloaderActivity activity = launch();
        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        report(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_DOWNLOADING, null);
        // The downloading report dismisses the open question without creating a new dialog, so the
        // latest dialog is the same one and no longer showing.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ask.isShowing());
    }

    // G3: the expansion file is checked and extracted, then the game starts

    private static byte[] zip(String... namesAndContents) throws Exception {
        // Arguments alternate entry name and UTF-8 content, so they must come in pairs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Writes the zip at the end of a file of the given size, as data ahead of a zip is allowed. */
    private void placeObb(long size, byte[] zip) throws Exception {
        // Helpers builds the main expansion file name and its save location, the path where the
        // activity looks for the file.
        File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 71)));
        obb.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // setLength zero-fills the front so the file ends up exactly size bytes long; for a
            // zip of z bytes, OBB_SIZE - z zero bytes precede it.
            file.setLength(size - zip.length);
            file.seek(size - zip.length);
            file.write(zip);
        }
    }

    /** Runs the check and waits for its background work and its result on the main thread. */
    private static boolean validate(ExpansionDownloaderActivity activity) throws Exception {
        activity.validateXAPKZipFiles();
        // A no-op task queued after the check's work; once it completes, every earlier task on the
        // serial executor has finished, and the drain then delivers what they posted to the main
        // thread.
        FutureTask<Void> after = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        idle();
        // The private flag set by a successful check is what the helper returns.
        return ReflectionHelpers.<Boolean>getField(activity, "m_isdataVerified");
    }

    @Test
    public void validationExtractsRepairsAndStartsTheGame() throws Exception {
        addGoogleAccount();
        placeObb(OBB_SIZE, zip("level.dat", "level one", "sounds.pak", "boom boom"));
        ExpansionDownloaderActivity activity = launch();
        File dir = new File(Helpers.getExtractedFilePath(app));

        // The first pass extracts both entries, fills progress to 100% and shows the verifying
        // text.
        assertTrue(validate(activity));
        assertEquals("level one", new String(Files.readAllBytes(new File(dir, "level.dat").toPath())));
        assertEquals("boom boom", new String(Files.readAllBytes(new File(dir, "sounds.pak").toPath())));
        assertEquals("100%", text(activity, R.id.progressAsPercentage));
        assertEquals(app.getString(R.string.text_verifying_download), text(activity, R.id.statusText));

        // a spoiled file is extracted again, a good one is left as it is
        Files.write(new File(dir, "level.dat").toPath(), "level 0ne".getBytes(StandardCharsets.UTF_8));
        File good = new File(dir, "sounds.pak");
        good.setLastModified(1000000L);
        // Clearing the private flag lets the check run a second time over the existing files.
        ReflectionHelpers.setField(activity, "m_isdataVerified", false);
        assertTrue(validate(activity));
        assertEquals("level one", new String(Files.readAllBytes(new File(dir, "level.dat").toPath())));
        // The unchanged timestamp shows sounds.pak was not rewritten, while the altered level.dat
        // got its original content back.
        assertEquals(1000000L, good.lastModified());

        // no sooner than two seconds after verification began, the game starts
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            // Uses real sleeps, up to 400 times 10 ms, since the start waits on elapsed real time
            // rather than on the looper clock.
            Thread.sleep(10);
            idle();
        }
        assertTrue(activity.isFinishing());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomNativeActivity.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void entriesInFoldersAreExtractedIntoTheirFolders() throws Exception {
        // An entry name with a folder is written into a matching subfolder of the extraction
        // directory.
        placeObb(OBB_SIZE, zip("tracks/desert.dat", "dunes"));
        ExpansionDownloaderActivity activity = launch();
        assertTrue(validate(activity));
        File track = new File(Helpers.getExtractedFilePath(app), "tracks/desert.dat");
        assertEquals("dunes", new String(Files.readAllBytes(track.toPath())));
    }

    @Test
    public void expansionFileOfWrongSizeIsNotAccepted() throws Exception {
        // One byte short: expansionFilesDelivered already refuses it, the check fails and nothing
        // is extracted.
        placeObb(OBB_SIZE - 1, zip("level.dat", "level one"));
        ExpansionDownloaderActivity activity = launch();
        assertFalse(activity.expansionFilesDelivered());
        assertFalse(validate(activity));
        assertFalse(new File(Helpers.getExtractedFilePath(app), "level.dat").exists());
    }

    // G5: the launcher brought to front goes straight to the game

    @Test
    public void launcherBroughtToFrontOpensTheGameWhichKeepsItsDeepLink() {
        // With the brought-to-front flag the launcher forwards straight to the game with CLEAR_TOP
        // and finishes itself.
        Intent front = new Intent(app, ExpansionDownloaderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ExpansionDownloaderActivity launcher =
                Robolectric.buildActivity(ExpansionDownloaderActivity.class, front).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CustomNativeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(launcher.isFinishing());

        // A deep link put on the forwarding intent survives into the game's m_deepLink, and the
        // new activity becomes the one getNativeActivity returns.
        started.putExtra("deep_link", "game://garage/bike/7");
        ActivityController<CustomNativeActivity> game = Robolectric.buildActivity(CustomNativeActivity.class, started);
        CustomNativeActivity activity = game.setup().get();
        assertEquals("game://garage/bike/7", activity.m_deepLink);
        assertSame(activity, CustomNativeActivity.getNativeActivity());
    }
}
