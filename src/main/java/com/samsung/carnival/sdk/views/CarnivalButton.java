/*
 * Button that, when clicked, calls Carnival.tryToLaunch with the clicked view's context; the
 * shorter constructors fall back to the platform button style.
 */
package com.samsung.carnival.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.samsung.carnival.sdk.Carnival;

public class CarnivalButton extends Button {
	public CarnivalButton(Context context) {
		this(context, null);
	}

	public CarnivalButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public CarnivalButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Installed in the constructor, so a later setOnClickListener call replaces this launch
		// behavior.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Carnival.tryToLaunch(view.getContext());
			}
		});
	}
	


}
