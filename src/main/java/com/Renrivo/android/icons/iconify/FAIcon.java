package com.Renrivo.android.icons.iconify;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An icon of the icon font by its name ("fa-home", "ts-ellipsis-h"). The app has no icon font: the
 * glyph is a plain character, a symbol for a few names and else the name's first letter.
 */
public class FAIcon {

    private static final Map<String, Character> SYMBOLS = new HashMap<>();

    static {
        SYMBOLS.put("ellipsis-h", '\u2026');
        SYMBOLS.put("plus", '+');
    }

    private final char character;

    private FAIcon(char character) {
        this.character = character;
    }

    public static FAIcon fromName(String name) {
        String key = name == null ? "" : name.replaceFirst("^[a-z]+-", "");
        Character symbol = SYMBOLS.get(key);
        if (symbol == null) {
            symbol = key.isEmpty() ? '?' : key.toUpperCase(Locale.ROOT).charAt(0);
        }
        return new FAIcon(symbol);
    }

    public char getCharacter() {
        return character;
    }
}
