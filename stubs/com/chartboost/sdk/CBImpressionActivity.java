/*
 * Stand-in for the Chartboost SDK 5.x: the full-screen activity an interstitial is shown in.
 * Tapping the ad counts as a click; the Close button or the back key closes it.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CBImpressionActivity extends Activity {
    private String location;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = getIntent().getStringExtra("location");
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.rgb(40, 60, 120));
        TextView ad = new TextView(this);
        // Shows fixed text naming the location, where the real SDK shows the ad creative it
        // downloaded.
        ad.setText("Interstitial ad (" + location + ")");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(24);
        ad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishImpression(true);
            }
        });
        Button close = new Button(this);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        screen.addView(ad);
        screen.addView(close);
        setContentView(screen);
        Chartboost.displayed(this, location);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    void close() {
        finishImpression(false);
    }

    private void finishImpression(boolean clicked) {
        if (done)
            return;
        done = true;
        finish();
        Chartboost.closed(location, clicked);
    }
}
