// Stand-in for the ad service's interstitial: there is no ad network here, so none ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		// Always false here, so code that checks this before show never shows an ad; the real one
		// turns true once loaded.
		return false;
	}

	public void show() {
	}
}
