/*
 * EditText that hands the back key to an optional listener before the input method sees it, and
 * turns on focus in touch mode whenever it is touched. dispatchKeyEventPreIme consumes back only
 * while a listener is set through setOnBackListener. Without one, the key takes the normal pre-IME
 * path. The touch listener returns false, so ordinary EditText touch handling still runs after the
 * flag is set.
 */
package com.seldato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextView extends EditText {
    /**
     * Called once per back press, on key up, by dispatchKeyEventPreIme.
     */
    public interface OnBackListener {
        public void onBackPressed();
    }

    // ====================================================================================================
    // Constructor & Destructor
    // ====================================================================================================
    public EditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on every touch, not only the first; repeated calls set the same flag again.
                setFocusable();
                // Leaving the event unconsumed lets EditText still place the cursor and take
                // focus.
                return false;
            }
        });
    }

    public EditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextView(Context context) {
        this(context, null);
    }

    // ====================================================================================================
    // Override
    // ====================================================================================================
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is taken here, before the input method, so the listener sees it even while the
        // keyboard is up. Key down and key up are both taken; only key up calls the listener.
        if (null != mBackListener && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                mBackListener.onBackPressed();
            // Consuming key down as well as key up keeps the framework from also acting on a back
            // press that the listener handles.
            return true;
        } else {
            // Other keys, and back when no listener is set, go through the normal handling.
            return super.dispatchKeyEventPreIme(event);
        }
    }

    // ====================================================================================================
    // Public Methods
    // ====================================================================================================
    public void setFocusable() {
        setFocusableInTouchMode(true);
    }

    public void setOnBackListener(OnBackListener backListener) {
        // Passing null removes the listener and restores normal back handling.
        mBackListener = backListener;
    }

    // ====================================================================================================
    // Members
    // ====================================================================================================
    private OnBackListener mBackListener;

}
