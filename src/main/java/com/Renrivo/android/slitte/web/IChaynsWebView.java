package com.Renrivo.android.slitte.web;

/**
 * A web view that shows a chayns page and answers its calls.
 */
public interface IChaynsWebView {

    /** The callbacks the page left and what the app tells the page. */
    ChaynsCalls getChaynsCalls();

    /** The host of the web view (the fragment showing it); the web view tells it about loaded pages. */
    void setCallBridge(CallBridge callBridge);

    /**
     * What the web view asks of the one that hosts it.
     */
    interface CallBridge {

        /** A page has finished loading: its header and the views around it are set up again for it. */
        void recalculateView();
    }
}
