package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one camera (android.hardware.Camera) for the scanner: shows its preview on a surface,
 * hands the preview frames one at a time to ML Kit's barcode scanner and passes the codes found to
 * the barcode callback, at most one per cooldown time. Built with the Builder, started by
 * CameraSourcePreview once its surface exists, and done for good after stop().
 * Camera callbacks arrive on the thread that started the camera (the UI thread) and ML Kit answers
 * there too, so every callback runs on the UI thread.
 */
public class CameraSource {

    private static final String TAG = CameraSource.class.getSimpleName();

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // The preview size asked for; the camera's supported size nearest to it is used.
    private static final int REQUESTED_PREVIEW_WIDTH = 1280;
    private static final int REQUESTED_PREVIEW_HEIGHT = 720;
    // Frame buffers handed to the camera; a frame is only delivered into a free buffer.
    private static final int FRAME_BUFFER_COUNT = 3;

    private final Activity activity;
    private final Object cameraLock = new Object();

    private int facing = CAMERA_FACING_BACK;
    private String focusMode = null;
    private float requestedFps = 30.0f;
    private int cooldownTime = 0;
    private BarcodeScanner scanner;

    private Camera camera;
    private int rotation;
    private Size previewSize;
    private boolean firstFrameDelivered;
    private boolean frameInProcess;
    private long lastDetectionTime;

    private Callback<Barcode> barcodeScannerCallback;
    private Callback<Boolean> firstFrameCallback;
    private Callback<Boolean> autoFocusMoveCallback;

    private CameraSource(Activity activity) {
        this.activity = activity;
    }

    public static class Builder {
        private final CameraSource cameraSource;
        private QRScanCall.CodeType codeType;
        private int[] codeFormats;

        public Builder(Activity activity) {
            cameraSource = new CameraSource(activity);
        }

        /** CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /** A Camera.Parameters focus mode; it is used when the camera supports it. */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * The codes to look for: the given ML Kit formats, or without any, QR codes for
         * CodeType.QR and every format otherwise.
         */
        public Builder setCodeType(QRScanCall.CodeType codeType, int[] codeFormats) {
            this.codeType = codeType;
            this.codeFormats = codeFormats;
            return this;
        }

        /** Milliseconds after a delivered code during which further codes are dropped. */
        public Builder setCooldownTime(int cooldownTime) {
            cameraSource.cooldownTime = cooldownTime;
            return this;
        }

        public CameraSource build() {
            int[] formats;
            if (codeFormats != null && codeFormats.length > 0) {
                formats = codeFormats;
            } else if (codeType == QRScanCall.CodeType.QR) {
                formats = new int[]{Barcode.FORMAT_QR_CODE};
            } else {
                formats = new int[]{Barcode.FORMAT_ALL_FORMATS};
            }
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(formats[0], Arrays.copyOfRange(formats, 1, formats.length))
                    .build();
            cameraSource.scanner = BarcodeScanning.getClient(options);
            return cameraSource;
        }
    }

    public void setBarcodeScannerCallback(Callback<Barcode> barcodeScannerCallback) {
        this.barcodeScannerCallback = barcodeScannerCallback;
    }

    /** Called with true when the first preview frame after start() arrives. */
    public void setFirstFrameCallback(Callback<Boolean> firstFrameCallback) {
        this.firstFrameCallback = firstFrameCallback;
    }

    /** Called with true when a continuous autofocus starts moving and false when it stops. */
    public void setAutoFocusMoveCallback(Callback<Boolean> autoFocusMoveCallback) {
        this.autoFocusMoveCallback = autoFocusMoveCallback;
    }

    /** The size of the camera's preview frames, or null before start(). */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera and shows its preview on the holder's surface. Does nothing while the
     * camera is already open.
     *
     * @throws IOException when there is no camera of the wanted facing or the surface can't be
     *                     used; the camera is then released again
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                releaseCamera();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            return this;
        }
    }

    /**
     * Stops the preview, releases the camera and closes the scanner. Frames and results that
     * arrive after this are dropped.
     */
    public void stop() {
        synchronized (cameraLock) {
            releaseCamera();
            if (scanner != null) {
                scanner.close();
                scanner = null;
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                Log.w(TAG, e, "failed to clear the preview display");
            }
            camera.release();
            camera = null;
        }
        previewSize = null;
        firstFrameDelivered = false;
        frameInProcess = false;
    }

    private Camera createCamera() throws IOException {
        int cameraId = getIdForFacing(facing);
        if (cameraId == -1) {
            throw new IOException("no camera with facing " + facing);
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        previewSize = selectPreviewSize(parameters);
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        int[] fpsRange = selectPreviewFpsRange(parameters);
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        setRotation(camera, parameters, cameraId);

        // The back camera keeps refocusing on its own unless a focus mode was given.
        String wantedFocusMode = focusMode != null ? focusMode
                : (facing == CAMERA_FACING_BACK ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (wantedFocusMode != null && focusModes != null && focusModes.contains(wantedFocusMode)) {
            parameters.setFocusMode(wantedFocusMode);
        } else if (wantedFocusMode != null) {
            Log.i(TAG, "focus mode not supported", new LogData().add("focusMode", wantedFocusMode));
        }
        camera.setParameters(parameters);

        if (autoFocusMoveCallback != null) {
            camera.setAutoFocusMoveCallback((start, cam) -> {
                if (autoFocusMoveCallback != null) {
                    autoFocusMoveCallback.callback(start);
                }
            });
        }

        camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        int bufferSize = previewSize.getWidth() * previewSize.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < FRAME_BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    private static int getIdForFacing(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size nearest to the requested one; the camera's current size when it lists
     * none.
     */
    private static Size selectPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH) + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        if (best == null) {
            best = parameters.getPreviewSize();
        }
        if (best == null) {
            return new Size(REQUESTED_PREVIEW_WIDTH, REQUESTED_PREVIEW_HEIGHT);
        }
        return new Size(best.width, best.height);
    }

    /** The supported frame rate range nearest to the requested rate, or null when none is listed. */
    private int[] selectPreviewFpsRange(Camera.Parameters parameters) {
        int desired = (int) (requestedFps * 1000.0f);
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Turns the preview to the display's orientation and keeps the rotation the frames need to be
     * upright for the scanner.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            // the front camera's preview is mirrored
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Takes the scanner's codes for one frame: the first one is passed to the barcode callback
     * unless a code was passed less than the cooldown time ago.
     */
    public void onBarcodesDetected(List<Barcode> barcodes) {
        if (barcodes == null || barcodes.isEmpty() || barcodeScannerCallback == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastDetectionTime != 0 && now - lastDetectionTime < cooldownTime) {
            return;
        }
        lastDetectionTime = now;
        barcodeScannerCallback.callback(barcodes.get(0));
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera frameCamera) {
            boolean firstFrame;
            synchronized (cameraLock) {
                if (camera == null || frameCamera != camera) {
                    return;
                }
                firstFrame = !firstFrameDelivered;
                firstFrameDelivered = true;
            }
            // Called outside the lock: the callback takes the dialog's own lock, which is held
            // around stop().
            if (firstFrame && firstFrameCallback != null) {
                firstFrameCallback.callback(true);
            }
            synchronized (cameraLock) {
                if (camera == null || frameCamera != camera || data == null) {
                    return;
                }
                // One frame at a time: a frame that comes while the scanner is busy is dropped.
                if (frameInProcess || scanner == null) {
                    camera.addCallbackBuffer(data);
                    return;
                }
                frameInProcess = true;
                InputImage image = InputImage.fromByteArray(data, previewSize.getWidth(), previewSize.getHeight(), rotation, InputImage.IMAGE_FORMAT_NV21);
                scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            synchronized (cameraLock) {
                                if (camera != frameCamera) {
                                    return;
                                }
                            }
                            onBarcodesDetected(barcodes);
                        })
                        .addOnFailureListener(e -> Log.w(TAG, e, "barcode scan of a frame failed"))
                        .addOnCompleteListener(task -> {
                            synchronized (cameraLock) {
                                if (camera == frameCamera) {
                                    frameInProcess = false;
                                    camera.addCallbackBuffer(data);
                                }
                            }
                        });
            }
        }
    }
}
