/*
 * Tests the screen shown after a JPEG save by reaching it as a user would: a photo picked, a name
 * typed, Save pressed, then ViewScanActivity built from the intent that the save started. That
 * intent's extra file carries the saved name, which the screen uses both to show the page and to
 * share it.
 */
package com.cyratro.tinyscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.scanlibrary.SaveFileActivity;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.ScanActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewScanActivityTest {

	/** Saves a picked photo as shown.jpg and opens the screen that the save starts. */
	private static ViewScanActivity saveAndView() throws Exception {
		// The photo is half the saved page size on each axis.
		SaveFileActivity save = ScanActivityTest.pickPhoto(1240, 1754, Color.BLUE);
		((EditText) save.findViewById(R.id.file)).setText("shown");
		save.findViewById(R.id.save).performClick();
		// After a JPEG save, the first activity started is the viewer.
		Intent view = shadowOf(save).getNextStartedActivity();
		return Robolectric.buildActivity(ViewScanActivity.class, view).setup().get();
	}

	private static void assertBackToScan(ViewScanActivity view) {
		Intent start = shadowOf(view).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), start.getComponent().getClassName());
		// Flags are compared as a whole, so any further flag set on the intent fails this.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
				start.getFlags());
		assertTrue(view.isFinishing());
	}

	@Test
	public void showsSavedPageAtFullSize() throws Exception {
		Bitmap shown = ((BitmapDrawable) saveAndView().img.getDrawable()).getBitmap();
		// The page, not the 1240 x 1754 photo, is shown, at the full size it was written.
		assertEquals(2480, shown.getWidth());
		assertEquals(3508, shown.getHeight());
	}

	@Test
	public void shareSendsMediaStoreCopy() throws Exception {
		ViewScanActivity view = saveAndView();
		view.shareButton.performClick();

		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpg", share.getType());
		// Only the scheme is checked: a content URI, unlike the file URI that the PDF viewer is
		// given.
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
	}

	@Test
	public void shareWithoutSavedFileSharesNothing() {
		// No save ran, so no file named by this extra exists.
		ViewScanActivity view = Robolectric.buildActivity(ViewScanActivity.class,
				new Intent().putExtra("file", "missing")).setup().get();
		view.shareButton.performClick();

		assertNull(shadowOf(view).getNextStartedActivity());
		// Same text the save screen shows when it has no bitmap.
		assertEquals("Problem with Image Loader", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backButtonAndKeyReturnToScanScreen() throws Exception {
		ViewScanActivity view = saveAndView();
		view.back.performClick();
		assertBackToScan(view);

		view = saveAndView();
		// Down and up are both sent, as a full key press.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertBackToScan(view);
	}
}
