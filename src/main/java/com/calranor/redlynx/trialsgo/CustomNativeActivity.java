package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calranor.redlynx.trialsfrontier.ggpj.R;

import com.samsung.carnival.sdk.Carnival;
import com.samsung.carnival.sdk.CarnivalApiClient;
import com.seldato.InGameSharedMethods;

import java.io.File;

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

    // social and ads helpers; the activity hands them its lifecycle
    public FacebookUtil m_facebookUtil;
    public ChartboostAdapter m_chartboostAdapter;
    public FlurryCustomEventInterstitial m_flurryAds;
    private TwitterApp m_twitterApp;

    public static CustomNativeActivity getNativeActivity() {
        return m_nativeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_nativeActivity = this;
        m_deepLink = getIntent().getStringExtra("deep_link");

        m_facebookUtil = new FacebookUtil();
        m_facebookUtil.onCreate(this, savedInstanceState);
        m_chartboostAdapter = new ChartboostAdapter();
        m_chartboostAdapter.initChartboostAdapter(this, getString(R.string.chartboost_app_id),
                getString(R.string.chartboost_app_signature));
        m_chartboostAdapter.setChartboostListener();
        FrameLayout adLayout = new FrameLayout(this);
        addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        m_flurryAds = new FlurryCustomEventInterstitial(this, adLayout);
        m_carnivalClient = new CarnivalApiClient(Carnival.Environment.PRODUCTION, getString(R.string.samsung_client_id),
                getString(R.string.samsung_client_secret), getString(R.string.carnival_sdk_key), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_chartboostAdapter.onStart(this);
        m_flurryAds.startSession(getString(R.string.flurry_api_key));
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_facebookUtil.onResume();
        m_chartboostAdapter.onResume();
        m_carnivalClient.onResume();
        // the account SDK works from the activity in front
        InGameSharedMethods.setContext(this);
    }

    @Override
    protected void onPause() {
        m_facebookUtil.onPause();
        m_chartboostAdapter.onPause();
        m_carnivalClient.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        m_chartboostAdapter.onStop(this);
        m_flurryAds.onEndSession();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        m_facebookUtil.onDestroy();
        m_carnivalClient.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_facebookUtil.onActivityResult(this, requestCode, resultCode, data);
        m_carnivalClient.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 344) { // the SDK's login screen asks for the Facebook login
            InGameSharedMethods.setContext(this);
            InGameSharedMethods.onStartFbLogin(null);
        }
    }

    @Override
    public void onBackPressed() {
        m_chartboostAdapter.onBackPressed();
        super.onBackPressed();
    }

    // Twitter share: signs in first when no token is stored, then posts the text (with the picture
    // when a file is given)
    public void loginToTwitter(final String text, final String filePath) {
        if (m_twitterApp == null)
            m_twitterApp = new TwitterApp(this, getString(R.string.twitter_consumer_key),
                    getString(R.string.twitter_consumer_secret));
        m_twitterApp.setListener(new TwitterApp.TwDialogListener() {
            public void onComplete(String value) {
                postToTwitter(text, filePath);
            }

            public void onError(String value) {
                Log.e("Twitter", value);
            }
        });
        if (m_twitterApp.hasAccessToken())
            postToTwitter(text, filePath);
        else
            m_twitterApp.authorize();
    }

    private void postToTwitter(final String text, final String filePath) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (filePath != null && filePath.length() > 0 && !filePath.equals("null"))
                        m_twitterApp.uploadPic(new File(filePath), text);
                    else
                        m_twitterApp.updateStatus(text);
                } catch (Exception e) {
                    Log.e("Twitter", "posting failed", e);
                }
            }
        }.start();
    }

    // implemented by the engine
    public native void setEmailAttributes(String email, String message, int category);

    public native void onCharboostAdFinish();

    public native void onFlurryAdRenderNative();

    public native void onFlurryAdFinishRewardedNative(boolean completed, String reward, int amount);

    public native void sendResultCallback(int result);
}
