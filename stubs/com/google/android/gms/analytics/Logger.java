/*
 * Stand-in for Google Play services Analytics' Logger (com.google.android.gms.analytics.Logger),
 * which no registry serves. Holds the log level it is given.
 */
package com.google.android.gms.analytics;

public class Logger {
	private int mLogLevel;

	public void setLogLevel(final int level) {
		mLogLevel = level;
	}
}
