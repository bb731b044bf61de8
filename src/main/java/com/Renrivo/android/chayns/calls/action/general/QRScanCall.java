package com.Renrivo.android.chayns.calls.action.general;

public class QRScanCall {

    /**
     * What kind of code a scan looks for: QR codes only, or any barcode format. A page may narrow
     * it further with a list of ML Kit format numbers.
     */
    public enum CodeType {
        QR(0), BARCODE(1);

        private final int value;

        CodeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The code type with the given number; an unknown number gives QR. */
        public static CodeType fromValue(int value) {
            for (CodeType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return QR;
        }
    }

    /** How a scan ended; it is sent to the page as its ordinal. */
    public enum ResultStatus {
        RESULT, PERMISSION_NOT_GRANTED
    }
}
