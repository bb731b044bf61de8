// Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData (play-services-wallet is not
// served). No payment service is contacted: a result intent carries payment data only when whoever
// produced it put the payment's JSON under EXTRA_PAYMENT_DATA; otherwise nothing was paid.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    /** The extra of a payment result intent holding the payment's JSON. */
    public static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String paymentDataJson;

    private PaymentData(String paymentDataJson) {
        this.paymentDataJson = paymentDataJson;
    }

    /** The payment in the result intent, or null when it holds none (unpaid). */
    public static PaymentData getFromIntent(Intent data) {
        String json = data != null ? data.getStringExtra(EXTRA_PAYMENT_DATA) : null;
        return json != null ? new PaymentData(json) : null;
    }

    /** The payment as JSON. */
    public String toJson() {
        return paymentDataJson;
    }
}
