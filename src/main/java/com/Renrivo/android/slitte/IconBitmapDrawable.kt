/*
 * Draws one character of the given text inside the drawable's bounds in place of the base icon's
 * own drawing. The text size starts at the bounds height and shrinks when the glyph is wider than
 * that height. The baseline is then set so that the glyph's measured box sits vertically centered,
 * and the text is drawn at the horizontal middle.
 */
package com.Renrivo.android.slitte

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextPaint
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.IconDrawable
import com.Renrivo.android.icons.iconify.Iconify

internal class IconBitmapDrawable(
    private val paint: TextPaint,
    private val textValue: String,
    private val textBounds: Rect,
    context: Context,
    baseIcon: FAIcon,
    size: Int,
    baseStyle: Iconify.FAIconStyle
) : IconDrawable(context, baseIcon, size, baseStyle) {
    override fun draw(canvas: Canvas) {
        paint.textSize = bounds.height().toFloat()
        // Only the first character (index 0 up to 1) is measured and used for sizing.
        paint.getTextBounds(textValue, 0, 1, textBounds)
        if (textBounds.right > bounds.height()) {
            // For example, bounds 48 high and a glyph 60 wide give a ratio of 0.8 and a text size
            // of 38.4.
            val ratio = bounds.height().toFloat() / textBounds.right
            paint.textSize = ratio * bounds.height()
            paint.getTextBounds(textValue, 0, 1, textBounds)
        }
        val offset = (bounds.height() - textBounds.height()) / 2f
        // With height 48, glyph box height 30 and bottom 6, the offset is 9 and yPos is 33.
        val yPos = offset + textBounds.height() - textBounds.bottom
        canvas.drawText(textValue, bounds.width() / 2f, yPos, paint)
    }

}
