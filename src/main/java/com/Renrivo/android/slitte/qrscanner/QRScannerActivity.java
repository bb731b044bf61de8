package com.Renrivo.android.slitte.qrscanner;

/**
 * The QR scanner screen. With a scan that asked for the location, the result carries the position
 * (a RequestGeoLocationCall.GeoLocation) in the extra INTENT_QR_GEO_RESULT.
 */
public class QRScannerActivity {

    public static final String INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_RESULT";
}
