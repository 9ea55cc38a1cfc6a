package com.solnovan.mygp_android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

/**
 * Starts the app in its host, Robolectric (not part of the normal test run): launches LandingActivity against the
 * backend at mygp.service (default http://127.0.0.1:8080/, the stand-in's address), lets the main looper run and
 * the screen draw, prints each screen's visible texts and saves screenshots to target/start-N.png. It waits for the
 * slides to move on, taps "Login" to reach the login page, and follows any activity the app starts.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private int shot;

	@Test
	public void start() throws Exception {
		Ui.grantLocation();
		Activity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
		show(activity, 500);
		show(activity, 8000);
		TextView login = Ui.withText(activity.getWindow().getDecorView(), "Login");
		if (login != null) {
			login.performClick();
			show(activity, 4000);
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get(), 5000);
		}
	}

	/** Runs the looper for the given time, drawing a frame every 50 ms, then prints the texts and saves a screenshot. */
	private void show(Activity activity, long millis) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < millis; t += 50) {
			Ui.run(50);
			root.draw(new Canvas(bitmap));
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (screenshot target/start-" + (++shot) + ".png)");
		for (TextView v : Ui.texts(root)) System.out.println("  " + v.getText());
		FileOutputStream out = new FileOutputStream(new File("target", "start-" + shot + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
