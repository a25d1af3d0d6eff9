/*
 * Button subclass whose constructors all lead to the three-argument one, which makes the view
 * clickable once the superclass setup is done.
 */
package com.seldato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonView extends Button
{

    // ====================================================================================================
    // Constructor & Destructor
    // ====================================================================================================
    public ButtonView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public ButtonView(Context context, AttributeSet attrs)
    {
        // A defStyle of 0 applies no default style attribute from the theme.
        this(context, attrs, 0);
    }

    public ButtonView(Context context)
    {
        this(context, null, 0);
    }
}
