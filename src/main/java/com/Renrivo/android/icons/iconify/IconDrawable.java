/*
 * Draws an FAIcon's single character as text so an icon can be used wherever a Drawable is
 * expected. The constructor fixes the style's typeface and square bounds. color(), setAlpha and
 * setColorFilter only change the paint, while draw() works out the text size and position from the
 * current bounds on every call.
 */
package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/**
 * Draws one icon of the icon font, size pixels square, centred in its bounds.
 */
public class IconDrawable extends Drawable {

    /**
     * Holds all drawing state (colour, alpha, colour filter), and draw() resets its text size each
     * time.
     */
    protected final TextPaint iconPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final FAIcon icon;
    private final int size;

    public IconDrawable(Context context, FAIcon icon, int size, Iconify.FAIconStyle style) {
        this.icon = icon;
        this.size = size;
        iconPaint.setTypeface(style.getTypeface());
        iconPaint.setTextAlign(Paint.Align.CENTER);
        // Gives size×size bounds up front, so the icon draws at that size until a view sets other
        // bounds.
        setBounds(0, 0, size, size);
    }

    public IconDrawable color(int color) {
        iconPaint.setColor(color);
        // Requests a redraw so the new colour shows at once, and returns this for chaining.
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        // Text is 80% of the bounds height, so 100 px bounds give 80 px text and leave a margin.
        iconPaint.setTextSize(getBounds().height() * 0.8f);
        // Moves the baseline so the glyph's middle sits on the centre; ascent is negative, so
        // ascent -60 and descent 20 give y = centerY + 20.
        float y = getBounds().centerY() - (iconPaint.descent() + iconPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(icon.getCharacter()), getBounds().centerX(), y, iconPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        iconPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        iconPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
