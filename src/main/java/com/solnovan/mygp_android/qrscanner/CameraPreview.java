package com.solnovan.mygp_android.qrscanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview in portrait and sends its frames to the preview callback. The first
 * time the preview runs it asks for one autofocus; the callback's owner keeps focusing from there.
 * With no camera (null) the view stays empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera camera;
	private final Camera.PreviewCallback previewCallback;
	private final Camera.AutoFocusCallback autoFocusCallback;
	private boolean focusRequested = false;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCb;
		this.autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
		// Needed by devices before API 11 for a camera preview surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null || camera == null) {
			return;
		}
		// The preview is restarted on the changed surface.
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
			// It was not running.
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity stops and releases the camera itself (onPause).
		Log.d("CameraPreview", "surface destroyed");
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			if (!focusRequested) {
				focusRequested = true;
				camera.autoFocus(autoFocusCallback);
			}
		} catch (IOException e) {
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		} catch (RuntimeException e) {
			// A camera that was released meanwhile.
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}
}
