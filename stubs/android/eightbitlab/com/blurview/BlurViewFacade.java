// Stand-in for the BlurView library's fluent set-up interface (eightbitlab BlurView, not served).
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

/**
 * The chain BlurView.setupWith(root) returns; each call sets one option and returns the chain.
 */
public interface BlurViewFacade {

    BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable);

    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setBlurAutoUpdate(boolean enabled);

    BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix);
}
