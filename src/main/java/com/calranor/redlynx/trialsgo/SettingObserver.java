package com.calranor.redlynx.trialsgo;

import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/** Follows the system auto-rotate setting and turns the activity with it. */
public class SettingObserver extends ContentObserver {
    private final ExpansionDownloaderActivity m_activity;

    public SettingObserver(Handler handler, ExpansionDownloaderActivity activity) {
        super(handler);
        m_activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        setRotation();
    }

    public void setRotation() {
        boolean autoRotate = Settings.System.getInt(m_activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        m_activity.setRequestedOrientation(autoRotate
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
