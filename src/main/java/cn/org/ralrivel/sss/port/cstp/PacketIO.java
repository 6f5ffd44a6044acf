/*
 * Shared helpers for the packet classes: fixed-width ASCII string fields, plus a readable form of
 * epoch seconds.
 */
package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Fixed-width ASCII fields of the packets, NUL-padded on the wire. All numbers are big-endian.
 */
final class PacketIO {

	private PacketIO() {
	}

	static void putStr(ByteBuffer bb, String s, int len) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		// A string longer than len is cut to len bytes, and the rest of a shorter one is filled
		// with zeros, so every field takes exactly len bytes.
		int n = Math.min(b.length, len);
		bb.put(b, 0, n);
		for (int i = n; i < len; i++)
			bb.put((byte) 0);
	}

	static String getStr(ByteBuffer bb, int len) {
		byte[] b = new byte[len];
		bb.get(b);
		int n = 0;
		// Stops at the first NUL and then trims, so "AB\0\0" and " AB " both read as "AB".
		while (n < len && b[n] != 0)
			n++;
		return new String(b, 0, n, StandardCharsets.US_ASCII).trim();
	}

	static String time(long sec) {
		return Instant.ofEpochSecond(sec).toString();
	}
}
