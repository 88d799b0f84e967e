/*
 * Stand-in for the Google Mobile Ads banner size (com.google.android.gms.ads.AdSize), which no
 * registry serves. SMART_BANNER is the full width and 50 dp high.
 */
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * A fixed 50 dp, whereas the real smart banner's height varies with the screen's height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int mHeightInDp;

	private AdSize(final int heightInDp) {
		mHeightInDp = heightInDp;
	}

	public int getHeightInDp() {
		return mHeightInDp;
	}
}
