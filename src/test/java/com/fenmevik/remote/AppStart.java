/*
 * Launches the activity that the package manager resolves for the app's MAIN/LAUNCHER intent and
 * lets the main looper run until idle. It then prints the activity queued to start next and
 * renders the screen, with the latest dialog if any, to a PNG. Other tests call save to capture
 * their own screens.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's MAIN/LAUNCHER activity) in its host here,
 * Robolectric, and saves the screen it shows as target/screens/start.png. Run by the README's
 * start command; no test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first matching activity; an empty result throws and the run fails.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Drains queued main-thread messages so the saved screen shows the state after start-up
		// work.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("started " + launcher.getName() + ", next: " + shadowOf(activity).peekNextStartedActivity());
		save(activity, ShadowDialog.getLatestDialog(), new File("target/screens/start.png"));
	}

	/** Draws the activity's window, then the open dialog's window centred over it. */
	public static void save(Activity activity, Dialog dialog, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// Dims the whole activity image with a mostly opaque black before the dialog is drawn
			// over it.
			canvas.drawColor(0xB0000000);
			// Example: a 1080×1920 root with an 800×400 dialog shifts the canvas by (140, 760).
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file.getAbsolutePath());
	}
}
