package com.Renrivo.android.barcode.activities;

/**
 * The camera scan screen a page can open for a code. Its result comes back to the opener's
 * onActivityResult under REQUEST_IMAGE_CAPTURE, the code read in the extra INTENT_QR_CODE_RESULT
 * (missing when the scan was cancelled).
 */
public class CameraActivity {

    public static final int REQUEST_IMAGE_CAPTURE = 4711;

    public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";
}
