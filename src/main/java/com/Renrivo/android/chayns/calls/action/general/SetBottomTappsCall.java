package com.Renrivo.android.chayns.calls.action.general;

public class SetBottomTappsCall {

    /** The icon style of the bottom tapps; its value is Iconify.FAIconStyle's number. */
    public enum IconStyle {
        SOLID(0), REGULAR(1), LIGHT(2);

        private final int value;

        IconStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
