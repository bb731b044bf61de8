// Stand-in for the BlurView library's BlurView (eightbitlab BlurView, not served).
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout meant to show the content behind it blurred. This stand-in does not sample or blur
 * that content: once set up with a root view it draws a light translucent tint over what lies
 * behind it, which stays visible and unblurred, then its own children. The options of the set-up
 * chain (frame clear drawable, algorithm, radius, auto update, fixed matrix) only tune the real
 * blur, so the stand-in accepts them without effect.
 */
public class BlurView extends FrameLayout {

    /** White at 40 % opacity: lightens the content behind so text over it stays readable. */
    private static final int TINT = Color.argb(102, 255, 255, 255);

    private boolean setUp;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the view up over the given root's content; returns the chain for the other options. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        setUp = true;
        setWillNotDraw(false);
        invalidate();
        return new Facade();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (setUp) {
            canvas.drawColor(TINT);
        }
    }

    private static final class Facade implements BlurViewFacade {
        @Override
        public BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable) {
            return this;
        }

        @Override
        public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
            return this;
        }

        @Override
        public BlurViewFacade setBlurRadius(float radius) {
            return this;
        }

        @Override
        public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
            return this;
        }

        @Override
        public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
            return this;
        }
    }
}
