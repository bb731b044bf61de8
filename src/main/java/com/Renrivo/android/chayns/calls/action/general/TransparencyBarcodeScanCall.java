package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

/**
 * A page's request to scan codes with the camera preview shown behind the (then transparent)
 * location web view. Read from the call's JSON with Gson:
 * {"dismiss":false, "codeType":0, "codeFormats":[256], "geoLocation":true, "cameraType":0}.
 * dismiss stops a running scan; otherwise a scan starts (a running one is stopped first) and every
 * code found, at most one per second, is answered through the callback, with the location when
 * geoLocation is set. codeType is a QRScanCall.CodeType number, codeFormats ML Kit's format numbers
 * (empty: all formats of the code type), cameraType 0 the back and 1 the front camera.
 */
public class TransparencyBarcodeScanCall implements ChaynsCallBridge.ChaynsCall {

    private static final String TAG = TransparencyBarcodeScanCall.class.getSimpleName();

    private boolean dismiss;
    private int codeType;
    private int[] codeFormats;
    private boolean geoLocation;
    private int cameraType;

    /** From the page bridge: the scan runs over the main screen, each answer goes to the page. */
    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        execute((SlitteActivity) activity, answer::callback);
    }

    /**
     * Starts or stops the scan on the UI thread; the camera and the web view are only touched
     * there.
     */
    public void execute(final SlitteActivity activity, final Callback<TransparencyBarcodeScanResponse> callback) {
        activity.runOnUiThread(() -> {
            TransparencyBarcodeScannerDialog dialog = TransparencyBarcodeScannerDialog.getInstance();
            if (dismiss) {
                dialog.stopCameraPreview();
                return;
            }
            if (dialog.isCameraStarted()) {
                dialog.stopCameraPreview();
            }
            try {
                dialog.startCameraPreview(activity, callback, QRScanCall.CodeType.fromValue(codeType), codeFormats, geoLocation, cameraType == 1, false);
            } catch (Exception e) {
                Log.e(TAG, e, "startCameraPreview failed", new LogData().add("codeType", codeType).add("cameraType", cameraType));
            }
        });
    }

    /**
     * One answer to the page: the code's raw value (null when the camera permission was refused),
     * the location asked for (or null) and a QRScanCall.ResultStatus ordinal.
     */
    public static class TransparencyBarcodeScanResponse {
        private final String value;
        private final RequestGeoLocationCall.GeoLocation geoLocation;
        private final int resultStatus;

        public TransparencyBarcodeScanResponse(String value, RequestGeoLocationCall.GeoLocation geoLocation, int resultStatus) {
            this.value = value;
            this.geoLocation = geoLocation;
            this.resultStatus = resultStatus;
        }

        public String getValue() {
            return value;
        }

        public RequestGeoLocationCall.GeoLocation getGeoLocation() {
            return geoLocation;
        }
    }
}
