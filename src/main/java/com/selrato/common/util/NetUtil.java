/*
 * Static helpers: a connectivity check, and the timeouts and headers applied to a URLConnection
 * before it connects.
 */
package com.selrato.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLConnection;

/**
 * Network state and connection settings.
 */
public class NetUtil {
	/** Same limits as RestClientImpl. */
	public static final int CONNECT_TIMEOUT_MS = 10000;
	public static final int READ_TIMEOUT_MS = 8000;

	private NetUtil() {
	}

	/**
	 * True when a network is connected (or connecting is not needed to tell).
	 */
	public static boolean isOnline(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		// With no active network this is null, which also counts as offline.
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/**
	 * Timeouts and plain request headers for a download.
	 */
	public static void setConnectionParams(final URLConnection conn) {
		// Must run before connect, because URLConnection throws IllegalStateException for cache
		// and header changes once connected. Example: a silent host fails after 10 s when
		// connecting, or after 8 s without data.
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("Connection", "close");
	}
}
