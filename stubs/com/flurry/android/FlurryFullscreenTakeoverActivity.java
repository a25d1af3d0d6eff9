/*
 * Stand-in for Flurry Ads 4.x: the full-screen activity a video ad plays in. The video completes
 * after FlurryAds.VIDEO_MILLIS; Close or the back key ends the ad, finished or not.
 */
package com.flurry.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The ad shows no tappable content, so onAdClicked and onApplicationExit are never called here,
 * unlike in the Flurry SDK, where tapping an ad reports a click.
 */
public class FlurryFullscreenTakeoverActivity extends Activity {
    private String adSpace;
    private boolean closed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable videoEnd = new Runnable() {
        public void run() {
            FlurryAds.listener().onVideoCompleted(adSpace);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adSpace = getIntent().getStringExtra("adSpace");
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.rgb(20, 90, 60));
        TextView video = new TextView(this);
        video.setText((getIntent().getBooleanExtra("test", false) ? "Test video ad: " : "Video ad: ") + adSpace);
        video.setTextColor(Color.WHITE);
        video.setTextSize(24);
        Button close = new Button(this);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        screen.addView(video);
        screen.addView(close);
        setContentView(screen);
        FlurryAds.listener().onAdOpened(adSpace);
        FlurryAds.listener().onRendered(adSpace);
        handler.postDelayed(videoEnd, FlurryAds.VIDEO_MILLIS);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (closed)
            return;
        closed = true;
        handler.removeCallbacks(videoEnd);
        finish();
        FlurryAds.listener().onAdClosed(adSpace);
    }
}
