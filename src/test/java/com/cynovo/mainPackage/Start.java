/*
 * Launches the manifest's launcher activity under Robolectric with native graphics, draws its
 * whole window into a bitmap and saves that bitmap as a PNG named after the activity class. The
 * server call comes first, so the screen's network requests during setup have something to answer
 * them.
 */
package com.cynovo.mainPackage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the host starts the stand-in server, launches the manifest's launcher
 * and writes a PNG of what it shows to target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.startServer();
		// This is the manifest's launcher entry; with no launcher activity the intent is null and
		// the next line throws.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume; visible() attaches the window so the decor view
		// is laid out and gets a size.
		Activity screen = Robolectric.buildActivity(launcherClass, launcher).setup().visible().get();
		// Runs the work posted to the main thread before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		// A 360x640dp screen at xhdpi (2x) gives a 720x1280 pixel bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream png = new FileOutputStream(out)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
	}
}
