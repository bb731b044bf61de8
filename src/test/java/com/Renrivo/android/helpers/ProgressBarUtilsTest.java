/*
 * Checks that loadWaitCursor installs an animated PNG drawable as a progress bar's indeterminate
 * drawable.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.github.penfeizhou.animation.apng.APNGDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarUtilsTest {

    @Test
    public void waitCursorIsTheAnimatedAsset() {
        ProgressBar progressBar = new ProgressBar(RuntimeEnvironment.getApplication());
        ProgressBarUtilsKt.loadWaitCursor(RuntimeEnvironment.getApplication(), progressBar);

        assertTrue(progressBar.getIndeterminateDrawable() instanceof APNGDrawable);
        // An intrinsic width of 48 shows the bundled asset itself was decoded.
        assertEquals(48, progressBar.getIndeterminateDrawable().getIntrinsicWidth());
    }
}
