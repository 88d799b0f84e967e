/*
 * Stand-in for Google Play services Analytics (com.google.android.gms.analytics.GoogleAnalytics),
 * which no registry serves. Only what com.selrato.common.net.MyGoogleAnalytics calls. Nothing is
 * sent over the network: trackers keep the hits they accept in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final Logger mLogger = new Logger();
	private boolean mAppOptOut = false;

	private GoogleAnalytics() {
	}

	/** One instance a process. */
	public static synchronized GoogleAnalytics getInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Logger getLogger() {
		return mLogger;
	}

	/** Nothing is dispatched, so the period has no effect. */
	public void setLocalDispatchPeriod(final int seconds) {
	}

	public Tracker newTracker(final String trackingId) {
		return new Tracker(this, trackingId);
	}

	/** While opted out, every tracker drops the hits it is given. */
	public void setAppOptOut(final boolean optOut) {
		mAppOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return mAppOptOut;
	}

	/** Nothing to send to: the hits stay with their trackers. */
	public void dispatchLocalHits() {
	}
}
