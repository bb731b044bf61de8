// Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolveHelper (play-services-wallet is
// not served): the result code a payment screen reports when it failed.
package com.google.android.gms.wallet;

public class AutoResolveHelper {

    /** The payment screen's result code when the payment failed (neither OK nor cancelled). */
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }
}
