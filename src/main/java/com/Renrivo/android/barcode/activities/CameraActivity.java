package com.Renrivo.android.barcode.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;

/**
 * The camera scan screen a page can open for a code (QRScanCall): the camera's preview fills the
 * screen (CameraSource with ML Kit's barcode scanner) until the first code of the kind asked for
 * is read. Its result comes back to the opener's onActivityResult under REQUEST_IMAGE_CAPTURE, the
 * code read in the extra INTENT_QR_CODE_RESULT and, when the page asked for it and the device
 * knows it, the location in QRScannerActivity.INTENT_QR_GEO_RESULT. Without the code (cancelled,
 * or the camera permission refused) the extra is missing.
 */
public class CameraActivity extends Activity {

    public static final int REQUEST_IMAGE_CAPTURE = 4711;

    public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";

    /** The extras of the scan asked for: QRScanCall.CodeType number, ML Kit format numbers, the location wanted, 0 back or 1 front camera. */
    public static final String INTENT_EXTRA_CODE_TYPE = "INTENT_EXTRA_CODE_TYPE";
    public static final String INTENT_EXTRA_CODE_FORMATS = "INTENT_EXTRA_CODE_FORMATS";
    public static final String INTENT_EXTRA_GEO_LOCATION = "INTENT_EXTRA_GEO_LOCATION";
    public static final String INTENT_EXTRA_CAMERA_TYPE = "INTENT_EXTRA_CAMERA_TYPE";

    private CameraSourcePreview preview;
    private RequestGeoLocationCall.GeoLocation geoLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(INTENT_EXTRA_GEO_LOCATION, false)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GPSManager.getINSTANCE().getLastLocation(location ->
                    geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed()));
        }
        PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.PHOTO, granted -> {
            if (granted) {
                startCamera();
            } else {
                finish();
            }
        });
    }

    private void startCamera() {
        CameraSource cameraSource = new CameraSource.Builder(this)
                .setFacing(getIntent().getIntExtra(INTENT_EXTRA_CAMERA_TYPE, 0) == 1 ? CameraSource.CAMERA_FACING_FRONT : CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(30)
                .setCodeType(QRScanCall.CodeType.fromValue(getIntent().getIntExtra(INTENT_EXTRA_CODE_TYPE, 0)), getIntent().getIntArrayExtra(INTENT_EXTRA_CODE_FORMATS))
                .build();
        cameraSource.setBarcodeScannerCallback(barcode -> {
            Intent result = new Intent().putExtra(INTENT_QR_CODE_RESULT, barcode.getRawValue());
            if (geoLocation != null) {
                result.putExtra(QRScannerActivity.INTENT_QR_GEO_RESULT, geoLocation);
            }
            setResult(RESULT_OK, result);
            finish();
        });
        preview = new CameraSourcePreview(this, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        setContentView(preview);
        preview.start(cameraSource, ratio -> { }, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (preview != null) {
            preview.stop();
        }
        super.onDestroy();
    }
}
