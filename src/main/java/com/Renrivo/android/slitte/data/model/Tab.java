package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.LayoutOptions;

/**
 * One tapp of the site, as the server lists it.
 */
public class Tab {

    /** A tapp's badge: type 1 shows the text on the tapp's item. */
    public static class Suffix {
        private Text text;
        private Integer type;

        public Text getText() {
            return text;
        }

        public Integer getType() {
            return type;
        }
    }

    public static class Text {
        private String value;

        public String getValue() {
            return value;
        }
    }

    private int tappID;
    private String text;
    private String icon;
    private String iconUrl;
    private String iconBase64;
    private Suffix suffix;
    private LayoutOptions layoutOptions = new LayoutOptions();
    private String url;

    public int getTappID() {
        return tappID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public Suffix getSuffix() {
        return suffix;
    }

    public LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }

    public String getUrl() {
        return url;
    }
}
