/*
 * Asks an NTP server for the time with one UDP packet and keeps the answer as a pair: the network
 * time and the elapsedRealtime tick when the reply arrived. requestTime stamps a 48-byte packet
 * with the local clock and measures the round trip on the monotonic clock. It checks the reply and
 * derives the clock offset from four timestamps decoded by readTimeStamp. The fields change only
 * on success; before any success both getters return 0.
 */
package com.selrato.common.net;

import android.os.SystemClock;

import com.selrato.common.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330) over UDP. After a successful requestTime, the network time at the moment
 * of the reply is getNtpTime(), taken at getNtpTimeReference() on the elapsedRealtime clock:
 * now = getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference().
 */
public class SntpClient {
	private static final String TAG = "SntpClient";

	public static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	/** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;

	/**
	 * Sends one request to host (a name or address, optionally followed by ":port") and waits at
	 * most timeoutMs for the reply.
	 * @return true when a valid reply came; the times are then set
	 */
	public boolean requestTime(final String host, final int timeoutMs) {
		DatagramSocket socket = null;
		try {
			String name = host;
			int port = NTP_PORT;
			final int colon = host.lastIndexOf(':');
			// A port is split off only when there is exactly one colon and it is not first:
			// "host:1234" gives port 1234, while a string with several colons is resolved whole on
			// port 123.
			if ((colon > 0) && (host.indexOf(':') == colon)) {
				name = host.substring(0, colon);
				port = Integer.parseInt(host.substring(colon + 1));
			}
			final InetAddress address = InetAddress.getByName(name);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			final byte[] buffer = new byte[NTP_PACKET_SIZE];
			final DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
			// LI 0, version 3, mode client
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			final long requestTime = System.currentTimeMillis();
			final long requestTicks = SystemClock.elapsedRealtime();
			// The server echoes this stamp back in its originate field, which is read below as
			// originateTime.
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			final long responseTicks = SystemClock.elapsedRealtime();
			// The reply time is the request time advanced by the monotonic round trip, so a
			// wall-clock change during the wait does not distort it.
			final long responseTime = requestTime + (responseTicks - requestTicks);

			final int mode = buffer[0] & 0x7;
			final int stratum = buffer[1] & 0xff;
			final long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Only server or broadcast mode, stratum 1..15 and a non-zero transmit seconds word
			// are accepted.
			if (((mode != NTP_MODE_SERVER) && (mode != NTP_MODE_BROADCAST))
					|| (stratum < 1) || (stratum > 15) || (readLong(buffer, TRANSMIT_TIME_OFFSET) == 0)) {
				LogUtil.w(TAG, "untrusted reply from " + host + ": mode " + mode + ", stratum " + stratum);
				return false;
			}

			// offset = ((T2 - T1) + (T3 - T4)) / 2
			final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
			return true;
		} catch (final Exception e) {
			LogUtil.w(TAG, "request failed: " + host, e);
			return false;
		} finally {
			if (socket != null) {
				// Closing in finally frees the socket on every path, timeouts and bad replies
				// included.
				socket.close();
			}
		}
	}

	/** Network time in ms since 1970 at getNtpTimeReference(). */
	public long getNtpTime() {
		return ntpTime;
	}

	/** SystemClock.elapsedRealtime() when the reply came. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private static long readLong(final byte[] buffer, final int offset) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			// Reads four bytes as an unsigned big-endian value; & 0xff stops bytes above 127 from
			// sign-extending.
			value = (value << 8) | (buffer[offset + i] & 0xff);
		}
		return value;
	}

	/** NTP 64-bit fixed point (seconds since 1900, fraction) to ms since 1970. */
	static long readTimeStamp(final byte[] buffer, final int offset) {
		final long seconds = readLong(buffer, offset);
		final long fraction = readLong(buffer, offset + 4);
		// The fraction counts units of 2^-32 seconds, so 0x80000000 gives 500 ms; subtracting the
		// offset moves the base from 1900 to 1970.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	static void writeTimeStamp(final byte[] buffer, final int offset, final long time) {
		final long seconds = (time / 1000L) + OFFSET_1900_TO_1970;
		// For example, 1500 ms gives seconds 1 plus the offset and a fraction of (500 << 32) /
		// 1000 = 2^31; bytes are written most significant first.
		final long fraction = ((time % 1000L) << 32) / 1000L;
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (seconds >> (24 - (8 * i)));
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - (8 * i)));
		}
	}
}
