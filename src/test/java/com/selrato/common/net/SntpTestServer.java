/*
 * Answers each 48-byte SNTP request on an ephemeral loopback port from a daemon thread, stamping
 * the reply with the local clock plus offsetMs. close() ends the thread by making receive throw.
 * stratum can be changed between requests to produce replies the client rejects.
 */
package com.selrato.common.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** SNTP server on loopback whose clock runs offsetMs ahead of this machine's. */
public class SntpTestServer extends Thread {
	private final DatagramSocket socket;
	private final long offsetMs;
	/**
	 * Volatile because the test thread writes it while the server thread reads it for every reply.
	 */
	volatile int stratum = 1;

	public SntpTestServer(final long offsetMs) throws IOException {
		this.offsetMs = offsetMs;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		final byte[] buf = new byte[48];
		try {
			while (true) {
				final DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				final long now = System.currentTimeMillis() + offsetMs;
				// the client's transmit time comes back as originate time
				System.arraycopy(buf, 40, buf, 24, 8);
				buf[0] = (3 << 3) | 4; // version 3, server
				buf[1] = (byte) stratum;
				// Receive and transmit timestamps get the same shifted time, so the server appears
				// to spend no time handling the request.
				SntpClient.writeTimeStamp(buf, 32, now);
				SntpClient.writeTimeStamp(buf, 40, now);
				socket.send(new DatagramPacket(buf, buf.length, p.getSocketAddress()));
			}
		} catch (final IOException closed) {
			// socket closed
		}
	}
}
