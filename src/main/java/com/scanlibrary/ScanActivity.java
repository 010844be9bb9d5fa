/*
 * Passes the picked image to the next screen through static fields, not intent extras:
 * onActivityResult decodes the picker's content URI, stores the result in Utils.bitmap and only
 * then starts SaveFileActivity, which reads it there.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.cyratro.tinyscanner.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher. Asks for a photo, decodes it into Utils.bitmap and opens SaveFileActivity on it.
 * It stays open beneath SaveFileActivity, which finishes it through mActivity on save.
 */
public class ScanActivity extends Activity {
	/**
	 * Reassigned on each onCreate, so it always refers to the newest instance.
	 */
	public static Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_scan);

		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			try (InputStream in = getContentResolver().openInputStream(data.getData())) {
				// decodeStream gives null for data it cannot decode, and the save screen still
				// opens with that null.
				Utils.bitmap = BitmapFactory.decodeStream(in);
				startActivity(new Intent(this, SaveFileActivity.class));
			} catch (IOException e) {
				// A failed open leaves the user on this screen; no save screen starts.
				e.printStackTrace();
			}
		}
	}
}
