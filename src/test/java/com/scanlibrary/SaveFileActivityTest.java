/*
 * Drives SaveFileActivity after a real pick through ScanActivityTest.pickPhoto, then checks what
 * lands on external storage and which screens open next. JPEGs go under JpgFile and PDFs under
 * PdfFile, named from the edit field plus the extension, and are read back with BitmapFactory or
 * PdfReader. The static ScanActivity.mActivity and Utils.bitmap are inspected directly, so each
 * test relies on pickPhoto having just set them.
 */
package com.scanlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.cyratro.tinyscanner.R;
import com.cyratro.tinyscanner.ViewScanActivity;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveFileActivityTest {

	/**
	 * The save screen writes its folders under external storage, so every expected path is
	 * resolved here.
	 */
	private static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** Saves a width x height blue photo as a JPEG and reads the page back. */
	private static Bitmap savePage(int width, int height) throws Exception {
		SaveFileActivity save = ScanActivityTest.pickPhoto(width, height, Color.BLUE);
		save.ed.setText("page");
		save.save.performClick();
		// Decoded from disk, so the result reflects what was written, JPEG loss included.
		return BitmapFactory.decodeFile(saved("JpgFile/page.jpg").getPath());
	}

	/** The JPEG blurs edges a little, so a pixel counts as blue or white within a margin. */
	private static void assertBlue(boolean blue, Bitmap page, int x, int y) {
		int pixel = page.getPixel(x, y);
		// Blue expects red and green below 40, white expects them at 40 or more, and both need
		// blue above 215; for example pure blue 0xFF0000FF gives red 0 and green 0 and passes as
		// blue.
		assertTrue(x + "," + y + ": " + Integer.toHexString(pixel), Color.red(pixel) < 40 == blue
				&& Color.green(pixel) < 40 == blue && Color.blue(pixel) > 215);
	}

	private static int drawable(ImageButton button) {
		// Compares the resource the drawable came from, so tests match R.drawable ids rather than
		// pixels.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void formatRowsSwitchRadioAndPrefix() throws Exception {
		SaveFileActivity save = ScanActivityTest.pickPhoto(100, 100, Color.RED);
		// The default name comes from the current time, so 9:05:07 gives Jpg_9_5_7, which the
		// pattern below accepts.
		String name = save.ed.getText().toString();
		// Calendar.HOUR is 0 to 11, and no part is zero-padded.
		assertTrue(name, name.matches("Jpg_([0-9]|1[01])_[1-5]?[0-9]_[1-5]?[0-9]"));
		assertEquals(R.drawable.radio_on, drawable(save.jpgRadio));
		assertEquals(R.drawable.radio_off, drawable(save.pdfRadio));

		// The typed text is dropped: switching format rebuilds the time-based name, so it equals
		// the first with Pdf_ in place of Jpg_.
		save.ed.setText("typed");
		save.pdf.performClick();
		assertEquals(name.replace("Jpg_", "Pdf_"), save.ed.getText().toString());
		assertEquals(R.drawable.radio_off, drawable(save.jpgRadio));
		assertEquals(R.drawable.radio_on, drawable(save.pdfRadio));

		save.jpg.performClick();
		// Switching back restores exactly the first name.
		assertEquals(name, save.ed.getText().toString());
		assertEquals(R.drawable.radio_on, drawable(save.jpgRadio));
		assertEquals(R.drawable.radio_off, drawable(save.pdfRadio));
	}

	@Test
	public void withoutPictureSaysImageLoaderProblem() throws Exception {
		ScanActivityTest.pickPhoto(100, 100, Color.RED);
		// Clearing the bitmap after the pick makes the next save screen start with nothing to
		// show.
		Utils.bitmap = null;
		// Built with no intent, since the screen reads only the static bitmap; the toast comes
		// from creation itself.
		SaveFileActivity save = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
		assertEquals("Problem with Image Loader", ShadowToast.getTextOfLatestToast());

		// Saving then writes nothing, in either format, and keeps the scan screen to pick again.
		save.save.performClick();
		// Switching to PDF before the second save covers both write paths.
		save.pdf.performClick();
		save.save.performClick();
		assertEquals("Problem with Image Loader", ShadowToast.getTextOfLatestToast());
		assertFalse(saved("JpgFile").exists() || saved("PdfFile").exists());
		// mActivity is still the launcher built in pickPhoto, and a failed save leaves it open.
		assertFalse(ScanActivity.mActivity.isFinishing());
	}

	@Test
	public void saveAsJpegWritesPageAndOpensIt() throws Exception {
		SaveFileActivity save = ScanActivityTest.pickPhoto(1240, 1754, Color.BLUE);
		save.ed.setText("scan");
		save.save.performClick();

		Bitmap page = BitmapFactory.decodeFile(saved("JpgFile/scan.jpg").getPath());
		// The page size does not follow the photo: 1240 x 1754 in, 2480 x 3508 out.
		assertEquals(2480, page.getWidth());
		assertEquals(3508, page.getHeight());
		assertEquals("Succesfully save Image", ShadowToast.getTextOfLatestToast());
		// A successful save finishes the launcher through mActivity.
		assertTrue(ScanActivity.mActivity.isFinishing());
		Intent view = shadowOf(save).getNextStartedActivity();
		assertEquals(ViewScanActivity.class.getName(), view.getComponent().getClassName());
		// Only the base name travels, without folder or extension.
		assertEquals("scan", view.getStringExtra("file"));
		assertTrue(save.isFinishing());
	}

	@Test
	public void pagePlacesPhotoByItsSize() throws Exception {
		// Bigger on both axes: stretched to the whole page, edges included.
		Bitmap page = savePage(2600, 3600);
		// Opposite corners check that no margin is left.
		assertBlue(true, page, 0, 0);
		assertBlue(true, page, 2479, 3507);
		// Wider only: squeezed to 2480 x 2000 and centred at (0, 754).
		page = savePage(3000, 2000);
		// (3508 - 2000) / 2 = 754; rows 748 and 760 sit six pixels either side of that edge, clear
		// of JPEG blur.
		assertBlue(false, page, 2479, 748);
		assertBlue(true, page, 2479, 760);
		// Taller only: squeezed to 2000 x 3508 and centred at (240, 0).
		page = savePage(2000, 4000);
		// (2480 - 2000) / 2 = 240, probed at 234 and 246 for the same reason.
		assertBlue(false, page, 234, 3507);
		assertBlue(true, page, 246, 3507);
		// Smaller: kept at its size and centred at (620, 877).
		page = savePage(1240, 1754);
		// (2480 - 1240) / 2 = 620 and (3508 - 1754) / 2 = 877, probed six pixels either side on
		// both axes.
		assertBlue(false, page, 614, 871);
		assertBlue(true, page, 626, 883);
	}

	@Test
	public void saveAsPdfWritesA4PageAndOpensViewer() throws Exception {
		// No real app is installed here, so a viewer registered for ACTION_VIEW on application/pdf
		// is what lets the save find a PDF reader.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Pdf");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		ShadowPackageManager phone = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		phone.addActivityIfNotPresent(viewer);
		phone.addIntentFilterForActivity(viewer, filter);
		SaveFileActivity save = ScanActivityTest.pickPhoto(1240, 1754, Color.BLUE);
		save.pdf.performClick();
		save.ed.setText("doc");
		save.save.performClick();

		File pdf = saved("PdfFile/doc.pdf");
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(1, reader.getNumberOfPages());
		assertEquals(PageSize.A4.getWidth(), reader.getPageSize(1).getWidth(), 0.5);
		assertEquals(PageSize.A4.getHeight(), reader.getPageSize(1).getHeight(), 0.5);
		// Exactly one XObject in the page resources, so the photo is embedded once.
		assertEquals(1, reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());

		Intent open = shadowOf(save).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(pdf), open.getData());
		assertEquals("application/pdf", open.getType());
		// Exactly NO_HISTORY, so the viewer leaves no entry in the back stack.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, open.getFlags());
		// The launcher is started again, queued after the viewer.
		Intent scan = shadowOf(save).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(save.isFinishing());
	}

	@Test
	public void saveAsPdfWithoutViewerAsksForOne() throws Exception {
		SaveFileActivity save = ScanActivityTest.pickPhoto(1240, 1754, Color.BLUE);
		save.pdf.performClick();
		save.save.performClick();

		// Compared character for character with the app's string.
		assertEquals("Please Install Pdf Reder...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(save).getNextStartedActivity());
		// Without a viewer the screen stays open and nothing is started.
		assertFalse(save.isFinishing());
	}

	@Test
	public void emptyNameIsRefusedUntilFieldIsTouched() throws Exception {
		SaveFileActivity save = ScanActivityTest.pickPhoto(1240, 1754, Color.BLUE);
		save.ed.setText("");
		// An empty name blocks saving and sets an error on the field.
		save.save.performClick();

		assertEquals("Please Enter File Name", save.ed.getError().toString());
		assertFalse(saved("JpgFile").exists());
		long now = SystemClock.uptimeMillis();
		// A single touch-down at (1, 1) inside the field is enough to clear the error.
		save.ed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNull(save.ed.getError());
	}

	@Test
	public void backButtonAndKeyReturnToScanScreen() throws Exception {
		SaveFileActivity save = ScanActivityTest.pickPhoto(100, 100, Color.RED);
		save.back.performClick();
		assertTrue(save.isFinishing());

		save = ScanActivityTest.pickPhoto(100, 100, Color.RED);
		// Back finishes only the save screen; unlike a completed save, the launcher beneath stays
		// open.
		save.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		save.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(save.isFinishing());
		assertFalse(ScanActivity.mActivity.isFinishing());
	}
}
