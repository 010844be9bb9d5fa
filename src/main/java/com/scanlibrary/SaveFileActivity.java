/*
 * Lets the user name the scanned picture and save it either as an A4-sized JPEG or as a one-page
 * PDF, then opens the result. onCreate takes the picture from the static Utils.bitmap, fills in a
 * time-based default name and wires the format toggles, the back button and the save button.
 * Saving first finishes the existing ScanActivity. It then either writes /JpgFile/<name>.jpg and
 * opens ViewScanActivity with the name as the "file" extra, or calls createPDF, which writes
 * /PdfFile/<name>.pdf and opens a PDF viewer. The interstitial is created in onResume, which runs
 * before any click handler can fire.
 */
package com.scanlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.cyratro.tinyscanner.R;
import com.cyratro.tinyscanner.ViewScanActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class SaveFileActivity extends Activity {
	ImageView img,save;

	RelativeLayout jpg, pdf;
	ImageButton jpgRadio, pdfRadio;
	ImageView back;
	EditText ed;
	Bitmap photo;
	static byte[] bArray;
	/**
	 * Holds the last page bitmap so that a repeated save can recycle it before allocating another.
	 */
	Bitmap tmp = null;
	/**
	 * Hour on the 12-hour clock (0 to 11), minute and second, used to build the default file
	 * names.
	 */
	int HH, MM, SS;
	/**
	 * Exactly one of these is true at a time, because each toggle sets both flags together.
	 */
	boolean jpgSelected = true, pdfSelected = false;

	Calendar calendar;
	String name;
	private InterstitialAd interstitialAd;

	@Override
	protected void onResume() {
		super.onResume();

		// A new ad object is created on every resume and replaces the earlier one; the back and
		// save handlers depend on it already existing.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
		AdRequest adRequest = new AdRequest.Builder().build();
		// Load ads into Interstitial Ads
		interstitialAd.loadAd(adRequest);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_file);

		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());

		img = findViewById(R.id.image);
		ed = findViewById(R.id.file);
		jpg = findViewById(R.id.jpg);
		pdf = findViewById(R.id.pdf);
		save = findViewById(R.id.save);


		jpgRadio = findViewById(R.id.rg1);
		pdfRadio = findViewById(R.id.rg2);
		back = findViewById(R.id.back);


		jpgRadio.setImageResource(R.drawable.radio_on);
		pdfRadio.setImageResource(R.drawable.radio_off);
		// The calendar is read only once, so later toggles reuse the same time. At 3:07:09 PM this
		// yields "Jpg_3_7_9" and "Pdf_3_7_9", with no zero padding.
		calendar = Calendar.getInstance();
		HH = calendar.get(Calendar.HOUR);
		MM = calendar.get(Calendar.MINUTE);
		SS = calendar.get(Calendar.SECOND);
		name = "Jpg_" + HH + "_" + MM + "_" + SS;
		ed.setText(name);

		jpg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reacts only when switching formats, so tapping the option that is already active
				// keeps any name the user typed.
				if (!jpgSelected) {
					jpgSelected = true;
					pdfSelected = false;
					jpgRadio.setImageResource(R.drawable.radio_on);
					pdfRadio.setImageResource(R.drawable.radio_off);

					HH = calendar.get(Calendar.HOUR);
					MM = calendar.get(Calendar.MINUTE);
					SS = calendar.get(Calendar.SECOND);
					name = "Jpg_" + HH + "_" + MM + "_" + SS;
					ed.setText(name);
				}
			}
		});

		pdf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!pdfSelected) {
					pdfSelected = true;
					jpgSelected = false;
					jpgRadio.setImageResource(R.drawable.radio_off);
					pdfRadio.setImageResource(R.drawable.radio_on);

					HH = calendar.get(Calendar.HOUR);
					MM = calendar.get(Calendar.MINUTE);
					SS = calendar.get(Calendar.SECOND);
					name = "Pdf_" + HH + "_" + MM + "_" + SS;
					ed.setText(name);
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to onBackPressed, which finishes this activity and may show the
				// interstitial.
				onBackPressed();
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		});

		// photo stays null when no picture was handed over, and the save handler checks for that
		// before doing anything.
		if (Utils.bitmap != null) {
			img.setImageBitmap(Utils.bitmap);
			photo = Utils.bitmap;
		} else {
			Toast.makeText(getApplicationContext(), "Problem with Image Loader",
					Toast.LENGTH_SHORT).show();
		}

		ed.setImeOptions(EditorInfo.IME_ACTION_DONE);

		ed.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field clears the empty-name error; returning false lets the field
				// still handle the touch for focus and cursor placement.
				ed.setError(null);
				return false;
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Without a picture there is nothing to save, and the scan screen stays to pick again.
				if (photo == null) {
					Toast.makeText(getApplicationContext(), "Problem with Image Loader",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The scan screen is finished before saving. The JPEG route then opens
				// ViewScanActivity, and the PDF route starts a fresh ScanActivity.
				ScanActivity.mActivity.finish();

				getFragmentManager().popBackStackImmediate();

				String file = ed.getText().toString();

				// An empty name skips saving entirely and shows an error on the field instead.
				if (file.length() > 0) {

					if (jpgSelected) {
						try {
							// A full page at ARGB_8888 takes 2480 × 3508 × 4 = 34,799,360 bytes,
							// so releasing the previous one first frees about 35 MB.
							if (tmp != null) {
								tmp.recycle();
								tmp = null;
							}

							Rect src = new Rect(0, 0, photo.getWidth(),
									photo.getHeight());
							Rect dest = new Rect(0, 0, 2480, 3508);
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();

							// Place the photo on a white A4-sized canvas
							tmp = Bitmap.createBitmap(2480, 3508,
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(tmp);
							canvas.drawColor(Color.WHITE);
							// If both sides exceed the page, the whole photo is stretched over the
							// whole canvas. If only one side exceeds, that side is scaled to the
							// page and the other is kept, then the result is centred: 3000×2000
							// becomes 2480×2000, drawn at (0, 754).
							if (photo.getWidth() > 2480
									&& photo.getHeight() > 3508) {
								canvas.drawBitmap(photo, src, dest, null);
							} else if (photo.getWidth() > 2480) {
								Bitmap bitmap = Bitmap.createScaledBitmap(photo,
										2480, photo.getHeight(), true);
								canvas.drawBitmap(
										bitmap,
										canvas.getWidth() / 2
												- bitmap.getWidth() / 2,
										canvas.getHeight() / 2
												- bitmap.getHeight() / 2, null);
							} else if (photo.getHeight() > 3508) {
								Bitmap bitmap = Bitmap.createScaledBitmap(photo,
										photo.getWidth(), 3508, true);
								canvas.drawBitmap(
										bitmap,
										canvas.getWidth() / 2
												- bitmap.getWidth() / 2,
										canvas.getHeight() / 2
												- bitmap.getHeight() / 2, null);
							} else {
								// A smaller photo is centred without scaling: a 1000×1500 photo is
								// drawn at (1240−500, 1754−750) = (740, 1004).
								canvas.drawBitmap(
										photo,
										canvas.getWidth() / 2
												- photo.getWidth() / 2,
										canvas.getHeight() / 2
												- photo.getHeight() / 2, null);
							}

							String path = Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/JpgFile";
							File dir = new File(path);
							if (!dir.exists())
								dir.mkdirs();

							String fileName = ed.getText().toString() + ".jpg";
							File f = new File(dir, fileName);
							// For an existing file, createNewFile does nothing and
							// FileOutputStream then truncates it, so saving under the same name
							// overwrites the old image.
							f.createNewFile();
							FileOutputStream fo = new FileOutputStream(f);

							// The whole JPEG is encoded in memory at quality 70 and then written
							// to the file in one call.
							tmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
							try {
								fo.write(bytes.toByteArray());
							} finally {
								fo.close();
							}

							Toast.makeText(getApplicationContext(),
									"Succesfully save Image", Toast.LENGTH_LONG)
									.show();

							Intent i = new Intent(SaveFileActivity.this,
									ViewScanActivity.class);
							// The typed name, without extension, is how ViewScanActivity locates
							// the file it shows.
							i.putExtra("file", ed.getText().toString());
							startActivity(i);

							if (interstitialAd.isLoaded()) {
								interstitialAd.show();
							}
							finish();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"Error to save Image", Toast.LENGTH_LONG)
									.show();
						}

					} else {
						createPDF(Utils.bitmap);
					}

				} else {
					ed.setError("Please Enter File Name");
					ed.setFocusable(true);
				}

			}
		});

	}

	/**
	 * Builds the same white A4 page as the JPEG route, embeds it as a JPEG that fills one PDF
	 * page, and opens the file if a viewer is installed. Failures while opening the stream or
	 * writer are only logged, while failures while building the page show a toast.
	 */
	public void createPDF(Bitmap bitmap) {

		Document doc = new Document(PageSize.A4);
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/PdfFile";
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();
			Log.d("Contact PDF", "PDF Path: " + path);

			String fileName = ed.getText().toString() + ".pdf";

			File file = new File(dir, fileName);
			FileOutputStream fOut = new FileOutputStream(file);
			// The writer must be attached to the stream before open(), so that content added
			// afterwards goes to the file.
			PdfWriter.getInstance(doc, fOut);

			// open the document
			doc.open();

			try {
				// src spans the whole argument bitmap and is used only in the branch where the
				// photo exceeds both page sides.
				Rect src = new Rect(0, 0, bitmap.getWidth(),
						bitmap.getHeight());
				Rect dest = new Rect(0, 0, 2480, 3508);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				Bitmap tmp = Bitmap.createBitmap(2480, 3508,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmp);
				canvas.drawColor(Color.WHITE);
				if (photo.getWidth() > 2480 && photo.getHeight() > 3508) {
					canvas.drawBitmap(photo, src, dest, null);
				} else if (photo.getWidth() > 2480) {
					Bitmap scaled = Bitmap.createScaledBitmap(photo, 2480,
							photo.getHeight(), true);
					canvas.drawBitmap(scaled,
							canvas.getWidth() / 2 - scaled.getWidth() / 2,
							canvas.getHeight() / 2 - scaled.getHeight() / 2,
							null);
				} else if (photo.getHeight() > 3508) {
					Bitmap scaled = Bitmap.createScaledBitmap(photo,
							photo.getWidth(), 3508, true);
					canvas.drawBitmap(scaled,
							canvas.getWidth() / 2 - scaled.getWidth() / 2,
							canvas.getHeight() / 2 - scaled.getHeight() / 2,
							null);
				} else {
					canvas.drawBitmap(photo, canvas.getWidth() / 2
							- photo.getWidth() / 2, canvas.getHeight() / 2
							- photo.getHeight() / 2, null);
				}
				tmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);

				// scaleAbsolute stretches the image to A4 in points, and (0, 0) is the bottom-left
				// corner of the page, so the picture covers the page edge to edge.
				Image pageImage = Image.getInstance(bytes.toByteArray());
				pageImage.scaleAbsolute(PageSize.A4.getWidth(), PageSize.A4.getHeight());
				pageImage.setAbsolutePosition(0, 0);
				doc.add(pageImage);

				PackageManager packageManager = getPackageManager();

				Toast.makeText(getApplicationContext(), "Pdf Save successfully",
						Toast.LENGTH_LONG).show();

				// This type-only VIEW intent just asks whether any app can show PDFs; the intent
				// that is actually launched below carries the file URI.
				Intent testIntent = new Intent(Intent.ACTION_VIEW);
				testIntent.setType("application/pdf");
				if (packageManager.queryIntentActivities(testIntent,
						PackageManager.MATCH_DEFAULT_ONLY).size() > 0
						&& file.isFile()) {

					// Starting ScanActivity before the viewer places it underneath, and NO_HISTORY
					// keeps the viewer off the back stack, so leaving the viewer returns to the
					// scan screen.
					Intent scanIntent = new Intent(SaveFileActivity.this,
							ScanActivity.class);
					startActivity(scanIntent);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
							"application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);

					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
					finish();

				} else {
					Toast.makeText(getApplicationContext(),
							"Please Install Pdf Reder...", Toast.LENGTH_LONG)
							.show();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Error to save Pdf",
						Toast.LENGTH_LONG).show();
			}

		} catch (DocumentException de) {
			Log.e("Contact PDF", "DocumentException:" + de);
		} catch (IOException e) {
			Log.e("Contact PDF", "ioException:" + e);
		} finally {
			// The document is closed in finally on every path, and closing is what completes the
			// PDF file.
			doc.close();
		}
	}

	/**
	 * A cell event whose layout callback draws nothing, so any cell that uses it keeps its default
	 * look.
	 */
	public class RoundRectangle implements PdfPCellEvent {

		@Override
		public void cellLayout(PdfPCell cell, Rectangle rect,
				PdfContentByte[] canvas) {
		}
	}

	@Override
	public void onBackPressed() {
		// The default back behaviour finishes this activity; the interstitial is then shown on top
		// if it has loaded.
		super.onBackPressed();

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}

	}
}
