package com.Renrivo.android.slitte.manager.Paypal;

import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * PayPal's sign-in page: InstaActivity's page for the URL passed under PAYPAL_URL_EXTERN; it posts
 * OnPaypalLoggedInEvent.
 */
public class PaypalActivity extends InstaActivity {

    public static final String PAYPAL_URL_EXTERN = "PAYPAL_URL_EXTERN";

    @Override
    protected String urlExtra() {
        return PAYPAL_URL_EXTERN;
    }

    @Override
    protected void postResult(String code) {
        EventBus.getInstance().post(new OnPaypalLoggedInEvent(code, code == null));
    }
}
