package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's call that closes the view it is shown in.
 */
public class CloseInternalURLCall {

    /** The data handed back to the page that opened the view: {"data": {..., "replace": bool}}. */
    public static class CloseInternalURLCallData {
        private Object data;

        public Object getData() {
            return data;
        }
    }
}
