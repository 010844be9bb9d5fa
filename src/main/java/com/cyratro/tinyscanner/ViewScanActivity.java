/*
 * Displays a saved scan, lets the user share it, and sends back navigation to the scan screen.
 * onCreate builds the path /JpgFile/<name>.jpg on external storage from the "file" extra that
 * SaveFileActivity sets after writing that file, decodes it into the image view, and wires the
 * share and back buttons. Sharing reads the bitmap back out of that view, stores it through
 * MediaStore and passes the resulting URI to a chooser. Both back routes start ScanActivity with
 * CLEAR_TOP and NEW_TASK, show an interstitial if it has loaded, and finish this activity.
 */
package com.cyratro.tinyscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.scanlibrary.ScanActivity;

import java.io.ByteArrayOutputStream;

public class ViewScanActivity extends Activity {
	ImageView img, back;
	String fileType = null;

	/**
	 * Static, and replaced on every share tap by the bitmap currently shown in the image view.
	 */
	static Bitmap sharedBitmap;

	private InterstitialAd interstitialAd;
	ImageView shareButton;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_scan);
		// Ads load asynchronously, so the isLoaded check just below is true only if loading has
		// already finished; the back handlers check again later.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);


		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}

		img = findViewById(R.id.img);
		shareButton = findViewById(R.id.sher);
		back = findViewById(R.id.back);

		// A name without extension that must match what SaveFileActivity wrote: "Jpg_3_7_9"
		// resolves to .../JpgFile/Jpg_3_7_9.jpg.
		String file = getIntent().getStringExtra("file");

		img.setVisibility(View.VISIBLE);
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/JpgFile/" + file + ".jpg";
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution, so a saved page arrives as the whole
			// 2480 by 3508 bitmap.
			options.inSampleSize = 1;
			bitmap = BitmapFactory.decodeFile(path, options);
			img.setImageBitmap(bitmap);
		} catch (Exception e) {
		}

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpg");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Relies on the drawable set in onCreate, because setImageBitmap wraps the decoded
				// bitmap in a BitmapDrawable. Its bitmap is null when the file could not be decoded.
				sharedBitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
				if (sharedBitmap == null) {
					Toast.makeText(getApplicationContext(), "Problem with Image Loader",
							Toast.LENGTH_SHORT).show();
					return;
				}

				sharedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

				// insertImage copies the bitmap into the media store and returns a content URI
				// string that the receiving app reads through EXTRA_STREAM.
				String imageUrl = MediaStore.Images.Media.insertImage(
						getContentResolver(), sharedBitmap, "Title", null);
				Uri imageUri = Uri.parse(imageUrl);
				share.putExtra(Intent.EXTRA_STREAM, imageUri);
				startActivity(Intent.createChooser(share, "Share Image"));
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TOP returns to an existing ScanActivity and removes the activities above
				// it, instead of stacking a new copy.
				Intent start = new Intent(ViewScanActivity.this,
						ScanActivity.class);
				start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(start);
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				finish();
			}
		});
	}

	/**
	 * Replaces the default back behaviour so the user lands on the scan screen rather than on
	 * whatever sits beneath this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent start = new Intent(this, ScanActivity.class);
		start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(start);
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
		finish();
	}

}
