/*
 * Drives ScanActivity the way a user and the gallery would, and shares that path as pickPhoto,
 * which tests in both packages call to reach a save screen. The photo goes through a temporary PNG
 * file and a file URI, so decoding runs as on a device rather than by setting Utils.bitmap
 * directly.
 */
package com.scanlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.cyratro.tinyscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	/**
	 * Starts the app from its launcher intent, taps Scan and answers the picker with a photo of
	 * one colour, as the gallery would. Returns the save screen that the app opens on it.
	 */
	public static SaveFileActivity pickPhoto(int width, int height, int color) throws Exception {
		// Resolved through the package manager, so a manifest whose launcher is another activity
		// fails here first.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyratro.tinyscanner");
		assertEquals(ScanActivity.class.getName(), launch.getComponent().getClassName());
		Activity scan = Robolectric.buildActivity(ScanActivity.class, launch).setup().get();

		scan.findViewById(R.id.scan).performClick();
		ShadowActivity shadow = shadowOf(scan);
		// The picker is never run; its intent is only read and answered.
		Intent picker = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());

		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		// PNG is lossless, so every decoded pixel equals color exactly.
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Hands the file URI back to ScanActivity's onActivityResult, as the picker returning it
		// would.
		shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Intent next = shadow.getNextStartedActivity();
		assertEquals(SaveFileActivity.class.getName(), next.getComponent().getClassName());
		// Built from the intent that ScanActivity started, so it reads Utils.bitmap as set by the
		// decode above.
		return Robolectric.buildActivity(SaveFileActivity.class, next).setup().get();
	}

	@Test
	public void pickedPhotoOpensSaveScreen() throws Exception {
		SaveFileActivity save = pickPhoto(300, 200, 0xFF00FF00);

		assertEquals(300, Utils.bitmap.getWidth());
		assertEquals(200, Utils.bitmap.getHeight());
		// (150, 100) is the centre of the 300 x 200 photo, and opaque green comes back unchanged.
		assertEquals(0xFF00FF00, Utils.bitmap.getPixel(150, 100));
		// The very same object, so the save screen shows the static bitmap itself.
		assertSame(Utils.bitmap, ((BitmapDrawable) save.img.getDrawable()).getBitmap());
	}
}
