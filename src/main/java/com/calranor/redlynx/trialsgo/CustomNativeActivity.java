package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calranor.redlynx.trialsfrontier.ggpj.R;
import com.samsung.carnival.sdk.Carnival;
import com.samsung.carnival.sdk.CarnivalApiClient;

/**
 * The game activity: hosts the native engine and holds what the Java helpers
 * and the engine reach through {@link #getNativeActivity()}.
 */
public class CustomNativeActivity extends Activity {
    private static CustomNativeActivity m_nativeActivity;

    public boolean m_isAmazonBuild = false;
    public boolean m_reloadChartboostAd = false;
    public String m_deepLink;
    private CarnivalApiClient m_carnivalClient;

    public static CustomNativeActivity getNativeActivity() {
        return m_nativeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_nativeActivity = this;
        m_deepLink = getIntent().getStringExtra("deep_link");
        m_carnivalClient = new CarnivalApiClient(Carnival.Environment.PRODUCTION, getString(R.string.samsung_client_id),
                getString(R.string.samsung_client_secret), getString(R.string.carnival_sdk_key), this);
    }

    // Samsung Account results and the lifecycle, handed to the carnival client
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_carnivalClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_carnivalClient.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_carnivalClient.onResume();
    }

    @Override
    protected void onDestroy() {
        m_carnivalClient.onDestroy();
        super.onDestroy();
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
