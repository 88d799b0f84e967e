/*
 * Stand-in for the Google Mobile Ads banner (com.google.android.gms.ads.AdView), which no registry
 * serves. It loads nothing over the network: once loadAd is called it shows a plain grey-blue bar
 * with the word "AdMob", as high as a banner of its AdSize.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(final Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFF37474F);
		setTextColor(Color.WHITE);
	}

	/**
	 * The unit id is ignored here; the real banner needs one before loadAd can fetch an ad.
	 */
	public void setAdUnitId(final String adUnitId) {
	}

	public void setAdSize(final AdSize adSize) {
		setMinHeight(Math.round(adSize.getHeightInDp() * getResources().getDisplayMetrics().density));
	}

	public void loadAd(final AdRequest request) {
		setText("AdMob");
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		setText(null);
	}
}
