package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.google.gson.Gson;

import java.util.Objects;

/**
 * One tapp of the site, as the server lists it.
 */
public class Tab implements Parcelable {

    /** A tapp's badge: type 1 shows the text on the tapp's item. */
    public static class Suffix {
        private Text text;
        private Integer type;

        public Suffix() {
        }

        /** A badge (type 1) with the text; a null text shows none. */
        public Suffix(String badgeText) {
            text = new Text(badgeText);
            type = 1;
        }

        public Text getText() {
            return text;
        }

        public Integer getType() {
            return type;
        }
    }

    public static class Text {
        private String value;

        public Text() {
        }

        public Text(String value) {
            this.value = value;
        }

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
    private boolean loadOnFirstShow;
    private boolean hideBackgroundIcon;
    private boolean isChaynsIdTapp;
    private boolean injectHeader;
    private boolean urlLoaded;

    public int getTappID() {
        return tappID;
    }

    public void setTappID(int tappID) {
        this.tappID = tappID;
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

    public void setSuffix(Suffix suffix) {
        this.suffix = suffix;
    }

    public LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** True when the tapp's page loads as soon as its view is first shown. */
    public boolean loadOnFirstShow() {
        return loadOnFirstShow;
    }

    public boolean getLoadOnFirstShow() {
        return loadOnFirstShow;
    }

    public void setLoadOnFirstShow(boolean loadOnFirstShow) {
        this.loadOnFirstShow = loadOnFirstShow;
    }

    /** True when the tapp's view shows no background icon while its page loads. */
    public boolean isHideBackgroundIcon() {
        return hideBackgroundIcon;
    }

    public void setHideBackgroundIcon(boolean hideBackgroundIcon) {
        this.hideBackgroundIcon = hideBackgroundIcon;
    }

    /** True when the tapp's page gets room for the app's header over it (ChaynsWebView.injectHeader). */
    public boolean isInjectHeader() {
        return injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        this.injectHeader = injectHeader;
    }

    /** True once the tapp's URL was loaded into its web view. */
    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    public void setUrlLoaded(boolean urlLoaded) {
        this.urlLoaded = urlLoaded;
    }

    /** True for the chayns ID tapp (the user's account), as the server marks it. */
    public boolean isChaynsIdTapp() {
        return isChaynsIdTapp;
    }

    /**
     * True when the other tab (the one a fragment was built with) differs in what the server
     * gives: tapp id, name, icons, URL or view mode. The badge (suffix) and the app's own flags
     * don't count. A missing other tab has changed.
     */
    public boolean hasChanged(Tab other) {
        return other == null
                || tappID != other.tappID
                || !Objects.equals(text, other.text)
                || !Objects.equals(icon, other.icon)
                || !Objects.equals(iconUrl, other.iconUrl)
                || !Objects.equals(iconBase64, other.iconBase64)
                || !Objects.equals(url, other.url)
                || isChaynsIdTapp != other.isChaynsIdTapp
                || layoutOptions.getViewMode() != other.layoutOptions.getViewMode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A tab travels as its JSON, the form the server sends it in, so every field is kept. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Tab.class);
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };
}
