package com.Renrivo.android.slitte.web.call;

/**
 * The UI actions pages call. A URL a page opens in its own screen reports its closing to the
 * opener's onActivityResult under INTERNAL_URL_CLOSE_RESULT, the result in the extra
 * "BUNDLE_RESULT_OBJECT".
 */
public class ChaynsUIActionFactory {

    public static final int INTERNAL_URL_CLOSE_RESULT = 4712;
}
