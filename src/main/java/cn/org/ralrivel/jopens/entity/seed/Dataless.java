/*
 * Parses SEED control headers into a SeedConfig. The records are first joined into one string
 * without their 8-byte record headers. Blockettes are then walked by their type and length fields:
 * each blockette 50 opens a station, each 52 adds a channel to the last station, and each 58 adds
 * a stage gain to the last channel. Stations accumulate in the same SeedConfig across calls.
 */
package cn.org.ralrivel.jopens.entity.seed;

import cn.org.ralrivel.jopens.entity.SeedConfig;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/** Station metadata of a SEED volume: stations (blockette 50), channels (52), stage gains (58). */
public class Dataless {

	private SeedConfig seedConfig = new SeedConfig();

	public SeedConfig getSeedConfig() {
		return seedConfig;
	}

	/**
	 * Reads the control headers of a SEED volume up to its first data record. The logical record
	 * length comes from blockette 10; blockettes may run on into the next record.
	 */
	public void readSeedVolumeDataless(PushbackInputStream in) throws IOException {
		byte[] b = in.readAllBytes();
		if (b.length < 21 || b[6] != 'V' || !new String(b, 8, 3, StandardCharsets.US_ASCII).equals("010"))
			throw new IOException("Not a SEED volume: no volume header");
		// Two digits give a power of two, so 12 means 4096-byte records.
		int recLen = 1 << Integer.parseInt(new String(b, 19, 2, StandardCharsets.US_ASCII).trim());
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k + 8 <= b.length; k += recLen) {
			// Stops at the first record whose type letter is not V, A or S.
			if ("VAS".indexOf(b[k + 6]) < 0)
				break;
			// A short last record contributes only the bytes that were actually read.
			sb.append(new String(b, k + 8, Math.min(recLen, b.length - k) - 8, StandardCharsets.ISO_8859_1));
		}
		String s = sb.toString();
		Station stn = null;
		Channel chn = null;
		int pos = 0;
		while (pos + 7 <= s.length()) {
			// Steps one character at a time over padding between blockettes.
			if (!Character.isDigit(s.charAt(pos))) {
				pos++;
				continue;
			}
			int type = Integer.parseInt(s.substring(pos, pos + 3));
			int len = Integer.parseInt(s.substring(pos + 3, pos + 7).trim());
			String bl = s.substring(pos, Math.min(pos + len, s.length()));
			// The length counts the whole blockette, including its type and length fields.
			pos += len;
			if (type == 50) {
				int i = bl.indexOf('~', 47) + 10;
				i = bl.indexOf('~', bl.indexOf('~', i) + 1) + 2;
				stn = new Station(new Blockette050(bl.substring(i, i + 2).trim(), bl.substring(7, 12).trim(),
						num(bl, 12, 10), num(bl, 22, 11), num(bl, 33, 7)));
				seedConfig.getStation().add(stn);
				// Cleared so that a blockette 58 coming before any blockette 52 of this station is
				// not attached to the previous station's channel.
				chn = null;
			} else if (type == 52 && stn != null) {
				int i = bl.indexOf('~', 19) + 7;
				chn = new Channel(new Blockette052(bl.substring(7, 9).trim(), bl.substring(9, 12).trim(),
						num(bl, i, 10), num(bl, i + 10, 11), num(bl, i + 21, 7)));
				stn.getChannel().add(chn);
			} else if (type == 58 && chn != null) {
				chn.responses.add(new Response((int) num(bl, 7, 2), new Blockette058(num(bl, 9, 12))));
			}
		}
	}

	private static double num(String s, int from, int len) {
		return Double.parseDouble(s.substring(from, from + len).trim());
	}
}
