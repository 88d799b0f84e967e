/*
 * Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest), which no
 * registry serves. A request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	/**
	 * Only build() exists here; the real Builder also takes keywords, test devices and extras.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
