/*
 * TextView that picks the largest text size, up to maxFontSize, at which its text fits inside the
 * padding, and fits again in onMeasure, on width changes and on every text change. refitText runs
 * the binary search in _refitText three ways: on the text, on "ABC" when the text is empty, and on
 * the hint with mHintMargin less width. The results are stored in mFontEdit and mFontSize, and
 * getEditFont returns one of them. mTestPaint is a scratch copy of the view's paint that is reset
 * before each search, so measuring changes the drawn size only through setTextSize.
 */
package com.seldato.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that searches for the largest text size, up to maxFontSize, at which
 * the text (or the hint when the text is empty) fits the view, optionally split
 * over maxLineCount lines.
 *
 */

public class TextFitView extends TextView
{
    // ====================================================================================================
    // Members
    // ====================================================================================================
    private Paint mTestPaint;
    /**
     * Pixel width, set from 34dp in initialise, taken off the view width when the hint is fitted.
     */
    private int mHintMargin;
    /**
     * Size found for the current text, or for "ABC" when the text is empty; it starts at the text
     * size from XML.
     */
    private float mFontEdit;
    /**
     * Size found for the hint; it changes only when fitting the hint succeeds.
     */
    private float mFontSize;

    /**
     * Lines the text may be split over; a value of 0 or less, or text of 2 characters or fewer, is
     * fitted as a single line.
     */
    public int maxLineCount;
    public float maxFontSize;
    /**
     * Fitted in place of the text when the text is empty; this class never sets it as the TextView
     * hint.
     */
    public String hint;

    // ====================================================================================================
    // Public Methods
    // ====================================================================================================
    public void setMaxFont(final Context context, final float max)
    {
        // Converted to pixels because maxFontSize is compared with pixel sizes passed to
        // Paint.setTextSize.
        maxFontSize = convertDpToPixel(context, max);
    }

    public float getEditFont(final int width)
    {
        // A positive width selects the text size, otherwise the hint size.
        return width > 0 ? mFontEdit : mFontSize;
    }

    // ====================================================================================================
    // Private Methods
    // ====================================================================================================
    private static boolean isWhitespace(final char c)
    {
        // Punctuation and slashes count as break points too, so a line may be split after them.
        return c == ' ' || c == '\t' || c == '/' || c == '\\' || c == '\'' || c == '\"' ||
               c == '(' || c == ')' || c == '[' || c == ']' || c == '{' || c == '}' ||
               c == '.' || c == ',' || c == ':' || c == '?' || c == '!' || c == ';' ||
               Character.isWhitespace(c);
    }

    private float _refitText(final String originText, final int viewWidth, final int viewHeight)
    {
        // Returns -1 when there is nothing to measure; refitText ignores results that are not
        // positive.
        if (viewWidth <= 0)
            return -1;

        String text;
        if (originText.length() <= 0)
        {
            if (hint != null && hint.length() > 0)
            {
                text = hint;
            }
            else
                return -1;
        }
        else
            text = originText;

        // Get the available text area
        final int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        final int targetHeight = viewHeight - getPaddingTop() - getPaddingBottom();

        // Bounds of the binary search on the text size
        float bigSize = maxFontSize;
        // Lower bound of the search: smallSize only ever grows, so the result is never below 2.
        float smallSize = 2;

        // Reset from the view's current paint so that typeface and flags match what is drawn.
        mTestPaint.set(getPaint());
        final Rect br1 = new Rect();
        final Rect br2 = new Rect();

        int line1Len;
        int line2Len;
        int lineHeight = 0;

        int textLen = text.length();
        line1Len = textLen;
        line2Len = textLen;
        int splitIndex = 0;
        if (maxLineCount > 0 && textLen > 2)
        {
            // check whether it has enter;
            splitIndex = text.indexOf('\n');
            if (splitIndex <= 0)
            {
                splitIndex = 0;
                // Ceiling division of the text over the lines, e.g. 15 characters over 2 lines
                // gives 8.
                line1Len = (textLen + maxLineCount - 1) / maxLineCount;

                // Walks back from the end of that first share to the last break character.
                for (int i = line1Len-1; i >= 0; i--)
                {
                    if (isWhitespace(text.charAt(i)))
                    {
                        splitIndex = i;
                        break;
                    }
                }

                if (splitIndex > 0)
                {
                    // Extends the first line forward to the next break character so that a word is
                    // not cut; it stops before the final character.
                    while (line1Len < textLen - 1 && !isWhitespace(text.charAt(line1Len)))
                    {
                        line1Len += 1;
                    }

                    // Adding 1 puts the break character itself into the first line.
                    line1Len = Math.min(line1Len + 1, textLen);
                    // This reduces to textLen - splitIndex. For "hello big world" with 2 lines,
                    // splitIndex is 5 and line1Len is 10, so the lines are "hello big " and " big
                    // world", which overlap.
                    line2Len = textLen - line1Len + (line1Len - splitIndex);
                }
            }
            else
            {
                // For an explicit newline, the first line ends before it and the second starts
                // after it, so the newline belongs to neither line.
                line2Len = textLen - splitIndex - 1;
                line1Len = splitIndex;
                // A negative value marks the newline case for the search loop.
                splitIndex = -splitIndex;
            }
        }

        // Binary search for the largest fitting text size
        while (bigSize - smallSize > 1)
        {
            float mid = (bigSize + smallSize) / 2;
            mTestPaint.setTextSize(mid);

            Rect rb;
            if (splitIndex < 0)
            {
                // In the newline case the wider of the two lines is measured, so both lines must
                // fit.
                mTestPaint.getTextBounds(text, 0, line1Len, br1);
                mTestPaint.getTextBounds(text, textLen - line2Len, textLen, br2);
                rb = br1.width() < br2.width() ? br2 : br1;
            }
            else if (splitIndex > 0)
            {
                // In the word-break case the narrower of the two line bounds is the one checked.
                mTestPaint.getTextBounds(text, 0, line1Len, br1);
                mTestPaint.getTextBounds(text, textLen - line2Len, textLen, br2);
                rb = br1.width() > br2.width() ? br2 : br1;
            }
            else
            {
                // Without a split, the whole text is measured as one line.
                mTestPaint.getTextBounds(text, 0, textLen, br1);
                rb = br1;
            }

            lineHeight = rb.height();
            // With a 40 px line height and 2 lines this needs 40*2*150/100 = 120 px. Any count
            // other than 2 or 3, including 1 and 0, uses one line at 123%.
            int lineSpacing = lineHeight * maxLineCount;
            if (maxLineCount == 2)
                lineSpacing = lineSpacing * 150 / 100;
            else if (maxLineCount == 3)
                lineSpacing = lineSpacing * 123 / 100;
            else
                lineSpacing = lineHeight * 123 / 100; // a single line is 123%

            // Reaching the width or the height counts as too big, so the result fits strictly
            // inside.
            if (rb.width() >= targetWidth || lineSpacing >= targetHeight)
            {
                // Too big, decrease search space to bottom half
                bigSize = mid;
            }
            else
            {
                // Too small, increase search space to top half
                smallSize = mid;
            }
        }

        // The largest size found to fit, or 2 if none did.
        return smallSize;
    }

    private void initialise(final Context context, final AttributeSet attrs, final int defStyle)
    {
        // Modify the text view's paint
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        // 34dp in pixels, e.g. 68 at 320 dpi.
        mHintMargin = (int) convertDpToPixel(context, 34.f);
        // Starts from the text size set by XML or the style, so that becomes the default
        // maxFontSize.
        maxFontSize = getTextSize();
        mFontEdit = maxFontSize; // initial to maxFontSize
        mFontSize = maxFontSize;
    }

    private void refitText(final String text, final int viewWidth, final int viewHeight)
    {

        // Get the final size of the text
        float smallSize = _refitText(text, viewWidth, viewHeight);

        // Applied only on success; a result of -1 leaves the current size as it is.
        if (smallSize > 0)
        {
            // Set the final size and force invalidation
            setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
            mFontEdit = smallSize;
        }

        // For empty text the first call fitted the hint or failed, so mFontEdit is recomputed with
        // a short sample. This stores -1 when the width is not positive.
        if (text.length() <= 0)
        {
            // no text: measure with a sample string instead
            mFontEdit = _refitText("ABC", viewWidth, viewHeight);
        }

        if (hint != null && hint.length() > 0)
        {
            // size for the hint, leaving mHintMargin of the width free
            smallSize = _refitText(hint, viewWidth-mHintMargin, viewHeight);
            if (smallSize > 0)
                mFontSize = smallSize;
        }
    }

    // ====================================================================================================
    // Override
    // ====================================================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // TextView measures first to supply a height, and the fit then runs at that height with
        // the width taken from the spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = getMeasuredHeight();
        final String text = getText().toString();
        this.refitText(text, width, height);
        // Keeps the measured height but uses the spec's size as the width whatever its mode.
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A change in height alone does not trigger a fit here.
        if (w != oldw)
        {
            final String text = getText().toString();
            this.refitText(text, w, h);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        // May run inside TextView's constructor before initialise has created mTestPaint; there
        // the width is 0, so _refitText returns before it uses the paint.
        this.refitText(text.toString(), this.getWidth(), this.getHeight());
    }

    // ====================================================================================================
    // Static Functions
    // ====================================================================================================
    public static float convertDpToPixel(final Context context, final float dp)
    {
        // Scales by densityDpi over 160, e.g. 10dp at 480 dpi is 30 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    // ====================================================================================================
    // Constructor & Destructor
    // ====================================================================================================
    public TextFitView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initialise(context, attrs, defStyle);
    }

    public TextFitView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // The -1 is not read; initialise uses neither attrs nor defStyle.
        initialise(context, attrs, -1);
    }

    public TextFitView(final Context context)
    {
        super(context);
        initialise(context, null, -1);
    }
}
