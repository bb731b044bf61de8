package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/**
 * A page's request to scan one code with the camera screen (CameraActivity):
 * {"codeType": 0, "codeFormats": [256], "geoLocation": true, "cameraType": 0}. The page's callback
 * is kept under QR_CODE_SCAN; the screen's result comes back to the page's activity
 * (WebActivity.onActivityResult under CameraActivity.REQUEST_IMAGE_CAPTURE), which answers it
 * with the code read and the location asked for (ChaynsWebView.fireQRCodeResult).
 */
public class QRScanCall implements ChaynsCallBridge.ChaynsCall {

    private int codeType;
    private int[] codeFormats;
    private boolean geoLocation;
    private int cameraType;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        webView.getChaynsCalls().addCallback(ChaynsWebViewCallback.QR_CODE_SCAN, answer);
        Intent intent = new Intent(activity, CameraActivity.class)
                .putExtra(CameraActivity.INTENT_EXTRA_CODE_TYPE, codeType)
                .putExtra(CameraActivity.INTENT_EXTRA_CODE_FORMATS, codeFormats)
                .putExtra(CameraActivity.INTENT_EXTRA_GEO_LOCATION, geoLocation)
                .putExtra(CameraActivity.INTENT_EXTRA_CAMERA_TYPE, cameraType);
        activity.startActivityForResult(intent, CameraActivity.REQUEST_IMAGE_CAPTURE);
    }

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
