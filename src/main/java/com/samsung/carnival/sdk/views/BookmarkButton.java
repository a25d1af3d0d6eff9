/*
 * Image button that takes the platform's standard button style when no style attribute is given.
 */
package com.samsung.carnival.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BookmarkButton extends ImageButton {

	public BookmarkButton(Context context) {
		this(context, null);
	}

	public BookmarkButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public BookmarkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

}
