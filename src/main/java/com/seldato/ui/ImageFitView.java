/*
 * ImageView that takes the width offered by its parent and derives its height from the drawable's
 * aspect ratio. When there is no drawable, or its intrinsic width is not positive, it falls back
 * to ImageView's own measuring.
 */
package com.seldato.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that takes the measured width and sets its height from the image's aspect ratio
 *
 */

public class ImageFitView extends ImageView {
    public ImageFitView(Context context) {
        super(context);
    }

    public ImageFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageFitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int intrinsicWidth = d.getIntrinsicWidth();
            // Prevents division by zero; a drawable with no intrinsic size reports -1 here.
            if (intrinsicWidth > 0) {
                // Multiplying before dividing keeps integer precision: a 400×300 drawable at a
                // width of 1080 gives 1080*300/400 = 810.
                int height = width * d.getIntrinsicHeight() / intrinsicWidth;
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
