/*
 * Runs the header's scan button end to end. openScanner starts the CameraActivity that
 * MainActivity asked for. camera fires the preview surface's callbacks so the activity opens its
 * camera, then returns that camera. show pushes a frame holding a real QR code into the preview
 * callback. handBack passes the scanner's result code and intent back to MainActivity, where the
 * scanned text decides what opens.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.qrscanner.CameraActivity;


/** QR scan from the header: the camera decodes a frame, and the text opens a merchant, the browser, or goes to the backend. */
public class ScanTest extends BackendTest {
	@Before
	public void playClicks() {
		// The device can play the scanner's click sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void aGuestLogsInAndAScannedMerchantLinkOpensThatMerchant() throws Exception {
		MainActivity main = Ui.startAsGuest();
		// A guest's scan asks for login first, and the scanner opens only after logging in.
		main.getActionBar().getCustomView().findViewById(R.id.btnScan).performClick();
		Ui.logIn(main, "123456789", "secret");
		CameraActivity scanner = openScanner(main);
		Camera camera = camera(scanner);
		show(camera, "http://m.pointly.example/mr/merchant.aspx?MerCompID=3");
		// A decoded code finishes the scanner and stops the camera preview.
		assertTrue(scanner.isFinishing());
		assertFalse(shadowOf(camera).isPreviewing());

		handBack(main, scanner);
		// The merchant screen opens on resume, after the result has arrived.
		Ui.pauseAndResume(main);
		assertTrue(main.getFragmentNow() instanceof MerchantInfoFragment);
		Ui.waitUntil("the merchant's name", () -> ((TextView) main.findViewById(R.id.lblMerchantName)).getText().toString().equals("Serene Spa"));
	}

	@Test
	public void aWebLinkOpensTheBrowserAndOtherTextGoesToTheBackend() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		main.getActionBar().getCustomView().findViewById(R.id.btnScan).performClick();
		CameraActivity scanner = openScanner(main);
		show(camera(scanner), "https://shop.example/sale");
		handBack(main, scanner);
		// A web link leaves the app as a VIEW intent for the browser.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://shop.example/sale", browser.getDataString());

		main.getActionBar().getCustomView().findViewById(R.id.btnScan).performClick();
		scanner = openScanner(main);
		show(camera(scanner), "PTS-KOPI-0001");
		handBack(main, scanner);
		// Text that is no link goes to the backend, whose answer shows in a Result alert.
		Ui.waitUntil("the result", () -> "Result".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("You received 20 pts from Kopi Corner. Your balance is now 140 pts.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aFrameWithoutACodeKeepsScanningAndComingBackOrRescanReopensTheCamera() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		main.getActionBar().getCustomView().findViewById(R.id.btnScan).performClick();
		CameraActivity scanner = openScanner(main);
		Camera first = camera(scanner);
		// A zero-filled frame of 640 × 480 NV21 size holds no code, so the scanner keeps running
		// and previewing.
		shadowOf(first).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertFalse(scanner.isFinishing());
		assertTrue(shadowOf(first).isPreviewing());

		// Pausing releases the camera, and resuming opens a new one with its preview running.
		Ui.pauseAndResume(scanner);
		assertTrue(shadowOf(first).isReleased());
		Camera back = camera(scanner);
		assertTrue(shadowOf(back).isPreviewing());
		// The rescan menu item also swaps the camera for a new one.
		shadowOf(scanner).clickMenuItem(R.id.scanQRMiddle);
		assertTrue(shadowOf(back).isReleased());
		Camera second = camera(scanner);
		assertTrue(shadowOf(second).isPreviewing());
		// After a successful focus the scanner asks to focus again once its delay has passed; 1000
		// ms covers the first delay.
		shadowOf(second).invokeAutoFocusCallback(true, second);
		Ui.run(1000);
		assertTrue("the new camera focuses again after the first delay", shadowOf(second).hasRequestedAutoFocus());
		show(second, "PTS-KOPI-0002");
		// The decoded text goes back in the result intent under scanData.
		assertEquals("PTS-KOPI-0002", shadowOf(scanner).getResultIntent().getStringExtra("scanData"));
	}

	private static CameraActivity openScanner(MainActivity main) {
		// peek leaves the intent in place for startNext to take.
		Intent next = shadowOf(main).peekNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
		return (CameraActivity) Ui.startNext(main);
	}

	/** The scanner's open camera, its preview surface created by the device. */
	private static Camera camera(CameraActivity scanner) {
		SurfaceView preview = (SurfaceView) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			// Fires surfaceCreated on each holder callback, since the scanner opens its camera
			// once the surface exists.
			callback.surfaceCreated(preview.getHolder());
		}
		// The camera is read from the activity's private mCamera field.
		return ReflectionHelpers.getField(scanner, "mCamera");
	}

	/**
	 * The camera sees a QR code holding text: one preview frame (its luminance plane, the code drawn
	 * at 3 px a module) goes to the callback the scanner installed.
	 */
	private static void show(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Width and height 0 ask for the smallest matrix, one cell per module with the quiet zone
		// included.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
		// NV21 frames hold width × height luminance bytes, then half as many chroma bytes, so a
		// 640 × 480 preview gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Starts from an all-white frame, so only the dark modules need drawing.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < code.getHeight() * 3; y++) {
			for (int x = 0; x < code.getWidth() * 3; x++) {
				// Each module is drawn 3 × 3 px behind a 40 px margin; module (2,5) fills x 46–48
				// and y 55–57 of the luminance plane.
				if (code.get(x / 3, y / 3)) frame[(y + 40) * size.width + x + 40] = 0;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		Ui.run(100);
	}

	private static void handBack(MainActivity main, CameraActivity scanner) {
		// Hands the scanner's result to MainActivity as the answer to its CameraActivity request.
		shadowOf(main).receiveResult(new Intent(main, CameraActivity.class), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		Ui.run(100);
	}
}
