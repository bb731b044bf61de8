/*
 * Shows a live camera preview behind the web view, so barcodes can be scanned while the page stays
 * on top, and reports each detected code to a web callback. One shared instance comes from
 * getInstance. startCameraPreview binds it to an activity and callback, finds the preview
 * container and builds a preview view sized to the display. It then starts a front or back
 * CameraSource once camera permission is known. Detections go from the camera source through
 * handleDetections to the web callback, together with the last known geo location. The start, stop
 * and first-frame paths share the cameraStarted and ignoreFirstFrame flags under syncStartStop,
 * and the stash and restart methods rebuild the preview with the last used parameters.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.google.mlkit.vision.barcode.Barcode;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

public class TransparencyBarcodeScannerDialog
{
	/**
	 * Lock that guards the lazy creation of the shared instance in getInstance.
	 */
	private final static Object syncInstance = new Object();
	private static TransparencyBarcodeScannerDialog instance = null;

	private final static String TAG = TransparencyBarcodeScannerDialog.class.getSimpleName();
	private CameraSource mCameraSource = null;
	private SlitteActivity mActivity;
	private RequestGeoLocationCall.GeoLocation geoLocation;
	private View mMainView;
	private Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> webCallback;

	private int screenWidth, screenHeight;
	private boolean getGeoLocation;
	private boolean hasCameraPermission;
	private QRScanCall.CodeType codeType;
	private int[] codeFormats;
	private boolean usingFrontCamera;
	/**
	 * Set by stashCameraPreview and cleared by stopCameraPreview; restartStashedPreview acts only
	 * while it is true.
	 */
	private boolean stashed;
	/**
	 * Checked by startCamera to skip a second start, by restartCameraPreviewIfNecessary to decide
	 * whether to restart, and by the first-frame callback.
	 */
	private boolean cameraStarted;
	private final Object syncStartStop = new Object();

	//Cooldown time in ms between QR-Code detections.
	//1000ms = 1 second means 1 detection per second.
	private final int cooldownTime = 1000;

	private CameraSourcePreview mPreview;
	private FrameLayout flCameraPreview;
	private FrameLayout.LayoutParams previewLayoutParams;
	private DisplayMetrics displayMetrics;

	/**
	 * When true, the web view is made transparent as soon as the camera starts, instead of waiting
	 * for the first camera frame.
	 */
	private boolean ignoreFirstFrame;
	private Callback<Barcode> barcodeScannerCallback;
	private Callback<Boolean> firstFrameCallback;

	//contains last detected barcode
	private String mLastDetectedBarcodeValue = "";

	public TransparencyBarcodeScannerDialog()
	{

	}

	/**
	 * The public constructor still allows other instances, but callers sharing state should go
	 * through here.
	 */
	public static TransparencyBarcodeScannerDialog getInstance()
	{
		synchronized (syncInstance)
		{
			if (instance == null)
			{
				instance = new TransparencyBarcodeScannerDialog();
			}

			return instance;
		}
	}

	public boolean isCameraStarted()
	{
		return cameraStarted;
	}

	/**
	 * Throws when the navigation manager or the preview container is missing, so
	 * startCameraPreview aborts before any camera work. The view lookup, preview and callbacks are
	 * rebuilt on every call.
	 */
	private void init(SlitteActivity activity, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback) throws Exception
	{
		mActivity = activity;
		webCallback = callback;
		if (mActivity.getNavigationManager() == null)
		{
			throw new Exception("activity.getNavigationManager() is null");
		}
		mMainView = mActivity.getNavigationManager().getChaynsLocationFragment().getVChaynsSite().findViewById(R.id.transparency_flCameraPreview);
		if (mMainView == null)
		{
			throw new Exception("mainView is null");
		}

		configureDialogStyle();

		barcodeScannerCallback = new Callback<Barcode>()
		{
			@Override
			public void callback(Barcode barcode)
			{
				handleDetections(barcode);
			}
		};

		firstFrameCallback = new Callback<Boolean>()
		{
			@Override
			public void callback(Boolean aBoolean)
			{
				// Runs under the start/stop lock, so a frame that arrives after stopCameraPreview
				// has cleared cameraStarted does not turn the web view transparent. When
				// ignoreFirstFrame is set, startCamera has already done this.
				synchronized (syncStartStop) {
					if (cameraStarted && !ignoreFirstFrame){
						makeWebviewTransparent();
					}
				}
			}
		};
	}

	private void handleDetections(final Barcode barcode)
	{
		try
		{
			// Assigned before the null check below, so this field can hold null.
			mLastDetectedBarcodeValue = barcode.getRawValue();
			Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.getRawValue()).add("lastBarcode", mLastDetectedBarcodeValue));

			String rawResult = barcode.getRawValue();
			// A missing raw value is sent as an empty string, with the RESULT status ordinal.
			if (rawResult == null)
			{
				rawResult = "";
			}

			Log.v(TAG, "SetScanResult", new LogData().add("rawResult", rawResult));
			// geoLocation is still null or stale if the location lookup has not answered yet, or
			// if location permission was never granted.
			webCallback.callback(new TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(rawResult, geoLocation, QRScanCall.ResultStatus.RESULT.ordinal()));
		}
		catch (Exception e1)
		{
			Log.w(TAG, e1, "Failed to handle result");
		}

	}

	private void updateCurrentLocation()
	{
		// Without fine location permission, geoLocation keeps whatever value it had before.
		if (ContextCompat.checkSelfPermission(SlitteActivity.Companion.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		GPSManager.getINSTANCE().getLastLocation(new IValueCallback<GPSManager.GPSLocation>()
		{
			@Override
			public void callback(GPSManager.GPSLocation location)
			{
				// Runs asynchronously, so responses sent before it fires carry the older location.
				geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());

				//store geo location for next time
				Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
				Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));
			}
		});
	}

	private void createCameraSourceFront(QRScanCall.CodeType codeType, int[] codeFormats)
	{
		// Only the front camera sets continuous-video focus; the back camera keeps the builder's
		// default focus mode and just logs focus movement.
		mCameraSource = new CameraSource.Builder(mActivity)
				.setFacing(CameraSource.CAMERA_FACING_FRONT)
				.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
				.setRequestedFps(30)
				.setCodeType(codeType, codeFormats)
				.setCooldownTime(cooldownTime)
				.build();
		mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);
		mCameraSource.setFirstFrameCallback(firstFrameCallback);
		// Needs mPreview, which configureDialogStyle creates during init.
		startCameraSource();
	}

	private void createCameraSourceBack(QRScanCall.CodeType codeType, int[] codeFormats)
	{
		mCameraSource = new CameraSource.Builder(mActivity)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedFps(30)
				.setCodeType(codeType, codeFormats)
				.setCooldownTime(cooldownTime)
				.build();
		mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);
		mCameraSource.setFirstFrameCallback(firstFrameCallback);
		mCameraSource.setAutoFocusMoveCallback((moving) -> {
			Log.d(TAG, "AutoFocus -> " + moving);
		});
		startCameraSource();
	}

	/**
	 * Forced restart with the stored parameters. The flag is cleared afterwards because a
	 * synchronous start marks the preview as stashed again.
	 */
	public void restartStashedPreview()
	{
		if (stashed)
		{
			restartCameraPreviewIfNecessary(true);
			stashed = false;
		}
	}

	public void restartCameraPreviewIfNecessary(boolean force)
	{
		try
		{
			// Stops first so that startCamera's cameraStarted guard does not skip the new start.
			// Failures such as init throwing are only logged.
			if (cameraStarted || force)
			{
				stopCameraPreview();
				// Passes force as true, so ignoreFirstFrame is set and the web view turns
				// transparent without waiting for a frame.
				startCameraPreview(mActivity, webCallback, codeType, codeFormats, getGeoLocation, usingFrontCamera, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.w(TAG, e, "restartCameraPreviewIfNecessary failed");
		}
	}

	public void startCameraPreview(SlitteActivity activity, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback, QRScanCall.CodeType codeType, int[] codeFormats, boolean getGeoLocation, boolean usingFrontCamera, boolean force) throws Exception
	{
		// Example: a first start with force false and no camera running gives ignoreFirstFrame
		// false, so transparency waits for the first frame. A restart gives true.
		if (force || cameraStarted)
		{
			ignoreFirstFrame = true;
		}
		else {
			ignoreFirstFrame = false;
		}
		init(activity, callback);
		this.codeType = codeType;
		this.codeFormats = codeFormats;
		this.getGeoLocation = getGeoLocation;
		this.usingFrontCamera = usingFrontCamera;

		mMainView.setVisibility(View.VISIBLE);
		startCamera(codeType, codeFormats, getGeoLocation, usingFrontCamera);

		// cameraStarted is true here only when permission was already known and the camera started
		// synchronously. While a permission prompt is pending it is false, and the preview is not
		// marked as stashed.
		if (cameraStarted){
			stashCameraPreview(true);
		}

	}

	/**
	 * Reached either directly from startCamera or from the first-frame callback.
	 */
	private void makeWebviewTransparent() {
		Log.v("CameraSource", "makeWebviewTransparent");
		if (mActivity.getNavigationManager() != null)
		{
			mActivity.getNavigationManager().getChaynsLocationFragment().getWebView().setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void stashCameraPreview(boolean stashCamera)
	{
		stashed = stashCamera;
	}

	public void stopCameraPreview()
	{
		synchronized (syncStartStop) {
			try {
				// Clearing mMainView means the next start has to locate it again, which init does.
				if (mMainView != null) {
					try {
						mActivity.setChaynsLocationColors(false);
						mMainView.setVisibility(View.GONE);
						mMainView = null;
					} catch (Exception e) {
						Log.w(TAG, e, "stopCameraPreview failed");
					}
				}

				if (mPreview != null) {
					mPreview.stop();
					mPreview = null;
				}

				if (mCameraSource != null) {
					mCameraSource.stop();
					mCameraSource = null;
				}
			} catch (Exception e) {

				Log.w(TAG, e, "stopCameraPreview failed (1)");
			}
			// Both flags are reset even if one of the stop steps threw.
			cameraStarted = false;
			stashed = false;
		}
	}

	private void startCamera(QRScanCall.CodeType codeType, int[] codeFormats, boolean getGeoLocation, boolean usingFrontCamera)
	{
		// A second start while running does nothing; the restart paths call stopCameraPreview
		// first for this reason.
		if (cameraStarted)
		{
			return;
		}
		if (getGeoLocation)
		{
			updateCurrentLocation();
		}
		// Starts as false and is set only inside the permission callback, so the first start
		// always goes through PermissionManager.
		if (hasCameraPermission)
		{
			if (ignoreFirstFrame){
				makeWebviewTransparent();
			}
			else {
				Log.v("CameraSource", "wait for web transparent...");
			}
			// Set before the source is built, so the first-frame callback treats the camera as
			// running.
			cameraStarted = true;
			if (usingFrontCamera)
			{
				createCameraSourceFront(codeType, codeFormats);
			}
			else
			{
				createCameraSourceBack(codeType, codeFormats);
			}
			// Each start forgets the previous detection.
			mLastDetectedBarcodeValue = "";

			mPreview.setVisibility(View.VISIBLE);
		}
		else
		{
			PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, permissionStatus ->
			{
				try
				{
					// On ASKED the callback returns without starting the camera and without
					// reporting to the web callback.
					if (permissionStatus == PermissionManager.PermissionStatus.ASKED)
					{
						return;
					}
					if (permissionStatus != PermissionManager.PermissionStatus.GRANTED)
					{
						// A denial tears the preview down and reports PERMISSION_NOT_GRANTED with
						// a null value and a null location.
						hasCameraPermission = false;
						stopCameraPreview();
						webCallback.callback(new TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(null, null, QRScanCall.ResultStatus.PERMISSION_NOT_GRANTED.ordinal()));
						return;
					}

					if (ignoreFirstFrame){
						makeWebviewTransparent();
					}
					else {
						Log.v("CameraSource", "wait for web transparent...");
					}

					hasCameraPermission = true;
					cameraStarted = true;
					if (usingFrontCamera)
					{
						createCameraSourceFront(codeType, codeFormats);
					}
					else
					{
						createCameraSourceBack(codeType, codeFormats);
					}
					mLastDetectedBarcodeValue = "";

					mPreview.setVisibility(View.VISIBLE);

					Log.v("CameraSource", "wait for web transparent...");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
		}
	}

	private void startCameraSource()
	{
		// Null when no source was built, for example after stopCameraPreview.
		if (mCameraSource == null)
		{
			return;
		}
		mPreview.start(mCameraSource, this::updatePreviewMargin, false);
	}

	private void configureDialogStyle()
	{
		// findViewById also matches the view itself, so this returns mMainView when mMainView
		// carries this id itself.
		flCameraPreview = mMainView.findViewById(R.id.transparency_flCameraPreview);
		displayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		Point displayMeasurement = new Point();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		boolean isLandscape = false;
		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			// A rotation of 90 or 270 counts as landscape. The null check on the window manager
			// only gates this rotation test.
			switch (display.getRotation()) {
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					isLandscape = true;
			}
		}
		// The activity's own landscape flag can also force landscape sizing.
		if (!isLandscape && SlitteActivity.Companion.getInstance().isLandscape())
		{
			isLandscape = true;
		}

		display.getSize(displayMeasurement);

		// Example: a 1080x2340 display in portrait gives width 1080 and height 2340. If the size
		// is reported as 2340x1080, or landscape is flagged, the result is width 2340 and height
		// 1080.
		if (isLandscape || displayMeasurement.x > displayMeasurement.y)
		{
			screenWidth = Math.max(displayMeasurement.y, displayMeasurement.x);
			screenHeight = Math.min(displayMeasurement.x, displayMeasurement.y);
		}
		else
		{
			screenWidth = Math.min(displayMeasurement.y, displayMeasurement.x);
			screenHeight = Math.max(displayMeasurement.x, displayMeasurement.y);
		}

		// A new preview view is created on every init and fills the container.
		mPreview = new CameraSourcePreview(mActivity, screenWidth, screenHeight);
		previewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		flCameraPreview.addView(mPreview, previewLayoutParams);
	}

	private void updatePreviewMargin(Float portrait_ratio)
	{
	}

}
