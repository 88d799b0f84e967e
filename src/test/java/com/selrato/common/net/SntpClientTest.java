/*
 * Checks SntpClient against a loopback SntpTestServer. A server whose clock runs 90 seconds behind
 * must give that offset within two seconds. A server that never answers, or that replies with
 * stratum 0, must make requestTime return false.
 */
package com.selrato.common.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

	@Test
	public void timeComesFromTheServersClock() throws Exception {
		final SntpTestServer server = new SntpTestServer(-90_000L);
		try {
			final SntpClient client = new SntpClient();
			assertTrue(client.requestTime("127.0.0.1:" + server.port(), 2000));
			// Network time now is the server's time plus the elapsed real time since the reply, so
			// getNtpTimeReference must be on the elapsedRealtime clock.
			final long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			final long offset = now - System.currentTimeMillis();
			// With the server 90,000 ms behind, offset is near -90,000, so offset + 90,000 must
			// stay under the 2000 ms tolerance.
			assertTrue("offset " + offset, Math.abs(offset + 90_000L) < 2000);
		} finally {
			server.close();
		}
	}

	@Test
	public void silentOrUntrustedServerFails() throws Exception {
		final SntpClient client = new SntpClient();
		final DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			// The bound socket never reads or replies, so the 300 ms timeout runs out and the
			// request fails.
			assertFalse(client.requestTime("127.0.0.1:" + silent.getLocalPort(), 300));
		} finally {
			silent.close();
		}
		// stratum 0 is a kiss-of-death reply
		final SntpTestServer server = new SntpTestServer(0);
		server.stratum = 0;
		try {
			assertFalse(client.requestTime("127.0.0.1:" + server.port(), 2000));
		} finally {
			server.close();
		}
	}
}
