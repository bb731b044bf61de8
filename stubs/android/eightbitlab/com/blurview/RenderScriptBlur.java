// Stand-in for the BlurView library's RenderScriptBlur (eightbitlab BlurView, not served).
package eightbitlab.com.blurview;

import android.content.Context;

/**
 * The blur algorithm StartLoginActivity hands to BlurView. RenderScript is native code; the
 * stand-in BlurView shows the content behind it unblurred under a tint, so nothing is computed here.
 */
public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context) {
    }
}
