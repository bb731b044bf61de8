package com.Renrivo.android.chayns.calls.action.general;

import java.io.Serializable;

/**
 * A page's request for the device's location.
 */
public class RequestGeoLocationCall {

    /**
     * A position as the page gets it (Gson: latitude, longitude, speed in m/s). Serializable, so it
     * can travel in an intent extra (the scanner's QRScannerActivity.INTENT_QR_GEO_RESULT).
     */
    public static class GeoLocation implements Serializable {
        private final double latitude;
        private final double longitude;
        private final float speed;

        public GeoLocation(double latitude, double longitude, float speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getSpeed() {
            return speed;
        }
    }
}
