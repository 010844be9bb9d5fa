/*
 * One static slot shared by both screens; each pick overwrites it.
 */
package com.scanlibrary;

import android.graphics.Bitmap;

/**
 * Holds the page that ScanActivity picked, for SaveFileActivity to preview and save.
 */
public class Utils {
	public static Bitmap bitmap;
}
