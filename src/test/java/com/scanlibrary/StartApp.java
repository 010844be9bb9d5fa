/*
 * Renders each screen of the app to a PNG by building the activity from the intent that started it
 * and drawing its decor view, so the screens can be looked at without a device. Without the photo
 * property only the launcher is drawn; with one, answering the picker makes the launcher start the
 * save screen, which is drawn too.
 */
package com.scanlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app the way the phone would, with Robolectric as the phone: mvn -q test -Dtest=StartApp
 * [-Dphoto=FILE]. Starts the launcher, draws each screen to target/screens and, given a photo,
 * taps Scan and answers the picker with it as the gallery would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyratro.tinyscanner");
		Activity scan = open(launch);
		// Null unless given on the command line, and then the run stops at the launcher.
		String photo = System.getProperty("photo");
		if (photo != null) {
			scan.findViewById(com.cyratro.tinyscanner.R.id.scan).performClick();
			// The picker intent is answered, never launched.
			Intent picker = shadowOf(scan).getNextStartedActivityForResult().intent;
			shadowOf(scan).receiveResult(picker, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(photo))));
			// The save screen is opened and drawn like the launcher.
			open(shadowOf(scan).getNextStartedActivity());
		}
	}

	private static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's component, so any activity the app starts can be
		// opened here.
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
		// Measured after setup, once the decor view is laid out; a zero width or height would make
		// createBitmap throw.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Named by simple class name, so a rerun overwrites the previous image.
		File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the path so the run's output lists each screen drawn.
		System.out.println(file.getAbsolutePath());
		return activity;
	}
}
