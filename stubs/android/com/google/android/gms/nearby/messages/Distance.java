// Stand-in for Google Nearby Messages' Distance, not served: an estimated distance in metres.
package com.google.android.gms.nearby.messages;

public class Distance {
    private final double meters;

    public Distance(double meters) {
        this.meters = meters;
    }

    public double getMeters() {
        return meters;
    }
}
