package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.Iconify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The icon module's TextView: each icon name in braces in its text ("{fa-check}", as
 * FAIconManager.getFormattedName gives it) is shown as the icon's character, in the typeface of
 * the icon style set.
 */
public class IconTextView extends TextView {

    private static final Pattern ICON = Pattern.compile("\\{([a-z]+-[^}\\s]+)\\}");

    public IconTextView(Context context) {
        super(context);
        setStyle(Iconify.FAIconStyle.SOLID);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle(Iconify.FAIconStyle.SOLID);
    }

    public void setStyle(Iconify.FAIconStyle style) {
        setTypeface(style.getTypeface());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text == null ? null : replaceIcons(text.toString()), type);
    }

    private static String replaceIcons(String text) {
        Matcher matcher = ICON.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(FAIcon.fromName(matcher.group(1)).getCharacter())));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
