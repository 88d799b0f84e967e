/*
 * Stand-in for Google Play services Analytics' Logger (com.google.android.gms.analytics.Logger),
 * which no registry serves. Logs nothing, so the level has no effect.
 */
package com.google.android.gms.analytics;

public class Logger {
	public void setLogLevel(final int level) {
	}
}
