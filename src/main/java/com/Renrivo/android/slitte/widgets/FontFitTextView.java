/*
 * Shrinks a one-line TextView's text one pixel at a time, starting from the size read at
 * construction, until the text fits the width inside the padding. Both a text change and a width
 * change run the refit.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text shrinks until it fits its width (never larger than the size set
 * in the layout).
 */
public class FontFitTextView extends TextView {

    private final float maxTextSize;
    private final Paint testPaint = new Paint();

    public FontFitTextView(Context context) {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, before any refit, so later setTextSize calls never raise the ceiling.
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    private void refitText(String text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so the fit waits for onSizeChanged.
        if (available <= 0) {
            return;
        }
        testPaint.set(getPaint());
        float size = maxTextSize;
        testPaint.setTextSize(size);
        // With a 40px ceiling the loop tries 40, 39, 38 and so on, and stops at the first size
        // that fits; it stops at 1 even if the text still overflows.
        while (size > 1 && testPaint.measureText(text) > available) {
            size -= 1;
            testPaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
