/*
 * Stand-in for Google Play services Analytics' Tracker (com.google.android.gms.analytics.Tracker),
 * which no registry serves. It sends nothing: each hit it accepts is kept in memory with the
 * screen name, and can be read back with getHits.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics mAnalytics;
	private String mScreenName;
	private final List<Map<String, String>> mHits = new ArrayList<>();

	/**
	 * The tracking id is dropped here, whereas a real tracker sends it with each hit.
	 */
	Tracker(final GoogleAnalytics analytics, final String trackingId) {
		mAnalytics = analytics;
	}

	/** Applies to this and every later hit. */
	public void setScreenName(final String screenName) {
		mScreenName = screenName;
	}

	/** The hit is dropped while the app is opted out. */
	public void send(final Map<String, String> params) {
		if (mAnalytics.getAppOptOut()) {
			return;
		}
		final Map<String, String> hit = new HashMap<>(params);
		if (mScreenName != null) {
			hit.put("screenName", mScreenName);
		}
		mHits.add(hit);
	}

	/** The hits accepted so far, oldest first. Not part of the real API. */
	public List<Map<String, String>> getHits() {
		return mHits;
	}
}
