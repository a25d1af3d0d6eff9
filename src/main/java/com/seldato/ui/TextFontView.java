/*
 * TextView that keeps the text it is showing when the framework restores saved instance state, so
 * a restore may change other properties but leaves the text as it was.
 */
package com.seldato.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that keeps its current text when its instance state is restored
 *
 */

public class TextFontView extends TextView {

    public TextFontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public TextFontView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextFontView(Context context) {
        this(context, null);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Read before the superclass restores its state, since that call may replace the text with
        // the saved one.
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        setText(text);
    }
}
