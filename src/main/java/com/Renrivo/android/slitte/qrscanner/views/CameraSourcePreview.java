package com.Renrivo.android.slitte.qrscanner.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.tobit.utilities.logger.Log;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a surface. The camera starts once start() was called and the
 * surface exists, whichever comes last. The surface keeps the preview's aspect ratio: it fills the
 * view and is cropped at the sides (or, with fitInside, fits into the view), centred. Before the
 * view has a size, the screen size given to the constructor stands for it.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = CameraSourcePreview.class.getSimpleName();

    private final SurfaceView mSurfaceView;
    private final int mScreenWidth;
    private final int mScreenHeight;

    private CameraSource mCameraSource;
    private Callback<Float> mRatioCallback;
    private boolean mFitInside;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;

    public CameraSourcePreview(Context context, int screenWidth, int screenHeight) {
        super(context);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Starts the camera source on this preview's surface.
     *
     * @param ratioCallback called once the camera runs, with the preview's height divided by its
     *                      width in portrait
     * @param fitInside     true fits the whole preview into the view, false fills the view
     */
    public void start(CameraSource cameraSource, Callback<Float> ratioCallback, boolean fitInside) {
        if (cameraSource == null) {
            stop();
            return;
        }
        mCameraSource = cameraSource;
        mRatioCallback = ratioCallback;
        mFitInside = fitInside;
        mStartRequested = true;
        startIfReady();
    }

    /**
     * Stops the camera source and takes this preview off the screen; a new start needs a new
     * preview.
     */
    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
            mCameraSource = null;
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void startIfReady() {
        if (!mStartRequested || !mSurfaceAvailable) {
            return;
        }
        mStartRequested = false;
        try {
            mCameraSource.start(mSurfaceView.getHolder());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, e, "could not start the camera source");
            return;
        }
        requestLayout();
        Size size = mCameraSource.getPreviewSize();
        if (mRatioCallback != null && size != null) {
            mRatioCallback.callback(getPortraitHeight(size) / (float) getPortraitWidth(size));
        }
    }

    private int getPortraitWidth(Size size) {
        return Math.min(size.getWidth(), size.getHeight());
    }

    private int getPortraitHeight(Size size) {
        return Math.max(size.getWidth(), size.getHeight());
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The surface's size for a view of the given size: the preview's ratio, scaled to fill or fit. */
    private int[] getSurfaceSize(int viewWidth, int viewHeight) {
        Size size = mCameraSource != null ? mCameraSource.getPreviewSize() : null;
        if (size == null || viewWidth == 0 || viewHeight == 0) {
            return new int[]{viewWidth, viewHeight};
        }
        int previewWidth = isPortrait() ? getPortraitWidth(size) : getPortraitHeight(size);
        int previewHeight = isPortrait() ? getPortraitHeight(size) : getPortraitWidth(size);
        float widthScale = viewWidth / (float) previewWidth;
        float heightScale = viewHeight / (float) previewHeight;
        float scale = mFitInside ? Math.min(widthScale, heightScale) : Math.max(widthScale, heightScale);
        return new int[]{Math.round(previewWidth * scale), Math.round(previewHeight * scale)};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(mScreenWidth, widthMeasureSpec);
        int height = resolveSize(mScreenHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int[] surfaceSize = getSurfaceSize(width, height);
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(surfaceSize[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(surfaceSize[1], MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (width == 0 || height == 0) {
            width = mScreenWidth;
            height = mScreenHeight;
        }
        int[] surfaceSize = getSurfaceSize(width, height);
        int childLeft = (width - surfaceSize[0]) / 2;
        int childTop = (height - surfaceSize[1]) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, childTop, childLeft + surfaceSize[0], childTop + surfaceSize[1]);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            startIfReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
