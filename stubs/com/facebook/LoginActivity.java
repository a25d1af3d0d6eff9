/*
 * Stand-in for the Facebook SDK 3.x sign-in screen. It signs the local Graph user in (see
 * LocalGraph): each permission asked for has a box the user may clear to refuse it; Allow returns
 * a new token for the permissions held, Cancel returns RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity {
    static final String APPLICATION_ID = "application_id";
    static final String ASKED = "asked";
    static final String GRANTED = "granted";
    static final String PUBLISH = "publish";
    static final String TOKEN = "access_token";

    private final List<CheckBox> boxes = new ArrayList<CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.rgb(59, 89, 152));
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setText("Log in as " + LocalGraph.user.optString("name") + " to app "
                + getIntent().getStringExtra(APPLICATION_ID));
        screen.addView(title);
        for (String permission : getIntent().getStringArrayListExtra(ASKED)) {
            CheckBox box = new CheckBox(this);
            box.setText(permission);
            box.setTag(permission);
            box.setTextColor(Color.WHITE);
            box.setChecked(true);
            boxes.add(box);
            screen.addView(box);
        }
        screen.addView(button(android.R.id.button1, "Allow"));
        screen.addView(button(android.R.id.button2, "Cancel"));
        setContentView(screen);
    }

    private Button button(final int id, String text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (id == android.R.id.button1)
                    allow();
                else
                    setResult(RESULT_CANCELED);
                finish();
            }
        });
        return button;
    }

    /**
     * The token comes from LocalGraph, not from Facebook's servers as in the SDK. Permissions
     * already granted stay granted, because the list starts from GRANTED, so clearing a box
     * refuses only a newly asked permission.
     */
    private void allow() {
        ArrayList<String> granted = new ArrayList<String>(getIntent().getStringArrayListExtra(GRANTED));
        for (CheckBox box : boxes)
            if (box.isChecked() && !granted.contains(box.getTag()))
                granted.add((String) box.getTag());
        setResult(RESULT_OK, new Intent().putExtra(TOKEN, LocalGraph.issueToken(granted))
                .putStringArrayListExtra(GRANTED, granted));
    }
}
