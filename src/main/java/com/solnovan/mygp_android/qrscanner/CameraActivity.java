package com.solnovan.mygp_android.qrscanner;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solnovan.mygp_android.R;

/**
 * Scans codes from the camera preview. On the first decoded frame it returns the text as the
 * "scanData" extra with RESULT_OK and finishes.
 */
public class CameraActivity extends Activity {
	private Camera mCamera;
	private CameraPreview mPreview;
	FrameLayout preview;
	private Handler autoFocusHandler;

	private MediaPlayer mp;

	/**
	 * Static, so it outlives the activity; onCreate clears it so a new scan never starts with an
	 * old result.
	 */
	public static Result finalResult;

	/**
	 * Autofocus delays in milliseconds: 1000 before the first repeat, 5000 after that.
	 */
	private final int FIRST_REFRESH = 1000;
	private final int OTHER_REFRESH = 5 * 1000;

	private int refreshRate = OTHER_REFRESH;
	private int refreshRateFirst = FIRST_REFRESH;

	private boolean previewing = true;

	 private Runnable doAutoFocus = new Runnable() {
	 @Override
	 public void run() {
	 try {
	 // Autofocus runs only while previewing; errors from a camera that is already released are
	 // swallowed.
	 if (previewing)
	 mCamera.autoFocus(autoFocusCB);
	 } catch (Exception e) {
	 }
	
	 }
	 };

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {
				// Preview size is read for each frame so decoding uses the frame's real
				// dimensions.
				Camera.Parameters parameters = camera.getParameters();

				Camera.Size size = parameters.getPreviewSize();

				Result rawResult = decode(data, size.width, size.height);

				if (rawResult != null) {
					// Preview and frame callback are stopped before finishing, so frames still in
					// flight cannot decode a second result.
					previewing = false;

					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);

					mp.start();

					finalResult = rawResult;

					Intent returnIntent = new Intent();
					returnIntent.putExtra("scanData", finalResult.getText());
					setResult(RESULT_OK,returnIntent);
					finish();
				}
			} catch (IllegalStateException e) {
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				// The first call after initCamera posts 1000 ms, then sets refreshRateFirst to
				// refreshRate. Delays run 1000, 5000, 5000, and so on.
				if (refreshRateFirst != refreshRate) {
					autoFocusHandler.postDelayed(doAutoFocus, refreshRateFirst);
					refreshRateFirst = refreshRate;
				} else {
					autoFocusHandler.postDelayed(doAutoFocus, refreshRate);
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// Rescan reopens the camera and builds a new preview view.
		if (item.getItemId() == R.id.scanQRMiddle){
			releaseCamera();
			initCamera();
			// getCameraInstance gives null when the camera is held elsewhere; the preview stays empty.
			if (mCamera != null)
				mCamera.startPreview();
			previewing = true;

			consumed = true;

		}else
			consumed = super.onOptionsItemSelected(item);

		return consumed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			finalResult = null;

			mp = MediaPlayer.create(CameraActivity.this, R.raw.camera_click);
			mp.setVolume(5, 5);

			ActionBar ab = getActionBar();
			ab.setTitle("QR Scanner");
			ab.setSubtitle("Place QR Code in the screen");
			ab.setDisplayHomeAsUpEnabled(true);

			setContentView(R.layout.scan);
			// Fixed to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Container that will hold the camera preview
			preview = (FrameLayout) findViewById(R.id.cameraPreview);

			initCamera();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// release the camera immediately on pause event
		releaseCamera();

	}

	@Override
	public void onResume() {
		super.onResume();

		// The camera released on pause is opened again, with a new preview.
		if (mCamera == null) {
			initCamera();
			previewing = true;
		}
	}

	/**
	 * Returns null when Camera.open throws, for example when the camera is busy or absent.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void initCamera() {
		// Resets the delay so the first autofocus after each init waits FIRST_REFRESH again.
		refreshRateFirst = FIRST_REFRESH;

		autoFocusHandler = new Handler();

		// Create an instance of Camera
		mCamera = getCameraInstance();

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

		// Clears the old preview so only one view is attached after a rescan.
		if (preview.getChildCount() > 0) {
			preview.removeAllViews();
		}

		preview.addView(mPreview);
	}

	private void releaseCamera() {
		try {
			// Does nothing once mCamera is null, so onPause after a rescan or a second release is
			// harmless.
			if (mCamera != null) {
				previewing = false;
				mCamera.stopPreview();

				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no code is found or when anything throws. A new reader is made for each
	 * frame.
	 */
	private Result decode(byte[] data, int width, int height) {
		Result rawResult = null;

		try {
			PlanarYUVLuminanceSource source = buildLuminanceSource(data, 0, 0,
					width, height);

			MultiFormatReader multiFormatReader = new MultiFormatReader();

			if (source != null) {
				BinaryBitmap bitmap = new BinaryBitmap(
						new HybridBinarizer(source));

				try {
					rawResult = multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {
					// continue
				} finally {
					multiFormatReader.reset();
				}

			}
		} catch (Exception ex) {
			rawResult = null;
		}

		return rawResult;
	}

	/**
	 * Builds a luminance source covering the given region of a preview frame.
	 * 
	 * @param data
	 *            A preview frame.
	 * @return A PlanarYUVLuminanceSource instance.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data,
			int gravityBasedLeftOffset, int gravityBasedTopOffset,
			int gravityBasedRightOffset, int gravityBasedBottomOffset) {

		// decode passes 0, 0, width, height, so the parameters named right and bottom act as width
		// and height. A 640x480 frame gives Rect(0, 0, 640, 480), which is the whole frame.
		int leftOffset = gravityBasedLeftOffset;
		int topOffset = gravityBasedTopOffset;
		int width = gravityBasedRightOffset;
		int height = gravityBasedBottomOffset;
		Rect rect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset
				+ height);
		// The last argument false means the image is not mirrored horizontally.
		return rect == null ? null : new PlanarYUVLuminanceSource(data, width,
				height, rect.left, rect.top, rect.width(), rect.height(), false);
	}

}
