/*
 * Stand-in for the nend banner (net.nend.android.NendAdView), which no registry serves. It loads
 * nothing over the network: once loadAd is called it shows a plain green bar, about 50 dp high, with
 * the word "nend".
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class NendAdView extends TextView {
	public NendAdView(final Context context, final int spotId, final String apiKey) {
		super(context);
		setBackgroundColor(0xFF2E7D32);
		setTextColor(Color.WHITE);
		// Padding rather than a height keeps the word in the middle whatever gravity it is given.
		final int padding = Math.round(15 * getResources().getDisplayMetrics().density);
		setPadding(0, padding, 0, padding);
	}

	public void loadAd() {
		setText("nend");
	}

	/**
	 * Empty here, unlike nend's NendAdView, whose resume and pause restart and stop ad refresh.
	 */
	public void resume() {
	}

	public void pause() {
	}
}
