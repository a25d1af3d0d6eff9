package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game activity: hosts the native engine and holds what the Java helpers
 * and the engine reach through {@link #getNativeActivity()}.
 */
public class CustomNativeActivity extends Activity {
    private static CustomNativeActivity m_nativeActivity;

    public boolean m_isAmazonBuild = false;
    public boolean m_reloadChartboostAd = false;
    public String m_deepLink;

    public static CustomNativeActivity getNativeActivity() {
        return m_nativeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_nativeActivity = this;
        m_deepLink = getIntent().getStringExtra("deep_link");
    }

    public void loginToTwitter(String text, String filePath) {
    }

    // implemented by the engine
    public native void setEmailAttributes(String email, String message, int category);

    public native void onCharboostAdFinish();

    public native void onFlurryAdRenderNative();

    public native void onFlurryAdFinishRewardedNative(boolean completed, String reward, int amount);

    public native void sendResultCallback(int result);
}
