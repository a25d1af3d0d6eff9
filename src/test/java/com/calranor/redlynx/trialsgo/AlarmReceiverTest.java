/*
 * Checks the alarm path end to end: a broadcast to AlarmReceiver carrying message, deep link,
 * sound and ID extras must start AlarmService, which posts a notification whose tap reopens
 * CustomNativeActivity with that deep link. The alarm helper sends the broadcast, drains the
 * looper, takes the started service intent and runs that service by hand with one start command.
 * Three alarms, two of them sharing ID 7, show that the ID selects the notification slot, so a
 * later alarm replaces an earlier one.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The alarm's broadcast reaches the receiver; the service it starts is run as Android would. */
    private void alarm(String message, String deepLink, String sound, String id) {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("alarm_message", message)
                .putExtra("deep_link", deepLink).putExtra("alarm_sound", sound).putExtra("ID", id));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must start AlarmService; the captured intent is checked for that class
        // before the service is run.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is created
        // from the captured intent and given one start command.
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void alarmPostsNotificationThatOpensTheGameWithItsDeepLink() {
        alarm("Fuel is full", "game://garage", "engine", "7");
        alarm("Race is ready", "game://race", "horn", "7");
        alarm("Daily gift", "game://gift", "bell", "8");

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Two notifications, not three, because the second alarm reused ID 7 and replaced the
        // first.
        assertEquals(2, notifications.size());
        Notification replaced = notifications.getNotification(7);
        assertEquals("Race is ready", replaced.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Race is ready", replaced.tickerText.toString());
        // The alarm_sound extra names a raw resource addressed under the app's package.
        assertEquals(Uri.parse("android.resource://com.calranor.redlynx.trialsfrontier.ggpj/raw/horn"), replaced.sound);
        // Auto-cancel means a tap on the notification also removes it.
        assertEquals(Notification.FLAG_AUTO_CANCEL, replaced.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals("Daily gift", notifications.getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(replaced.contentIntent).getSavedIntent();
        assertEquals(CustomNativeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("game://race", tap.getStringExtra("deep_link"));
        // Launching the game with the tap intent shows the extra is read into m_deepLink.
        assertEquals("game://race",
                Robolectric.buildActivity(CustomNativeActivity.class, tap).setup().get().m_deepLink);
    }
}
