/*
 * Builds a small SEED volume in memory from ASCII text and checks that Dataless reads its
 * stations, channels and stage gains. bl frames one blockette with its type and length. records
 * cuts the blockette text into 256-byte logical records with a sequence number and type. The test
 * then reads the volume through a PushbackInputStream.
 */
package cn.org.ralrivel.jopens.entity.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class DatalessTest {

	private static String bl(int type, String body) {
		// The length field counts the 7 header characters too, so a 10-character body of type 50
		// starts "0500017".
		return String.format("%03d%04d", type, body.length() + 7) + body;
	}

	private static String station(String sta) {
		return bl(50, sta + "  +30.123400+104.123400  500.00001000" + "Test site~0013210102020,001~~NTT");
	}

	private static String channel(String loc, String chn) {
		return bl(52, loc + chn + "0000001~002003+31.500000+105.500000  600.0  0.0  0.0-90.0000112"
				+ "1.0000E+020.0000E+000000CG~2020,001~~N");
	}

	/** 256-byte records of one type; the blockettes run on over record ends. */
	private static String records(int seq, char type, String s) {
		StringBuilder sb = new StringBuilder();
		// Each record carries 248 characters of blockette text after its 8-character header
		// (6-digit sequence, type, continuation flag). Every record after the first in a run is
		// flagged '*'.
		for (int i = 0; i < s.length(); i += 248, seq++) {
			String body = s.substring(i, Math.min(i + 248, s.length()));
			// %-248s pads the last piece with spaces, so each record is exactly 256 characters.
			sb.append(String.format("%06d%c%c%-248s", seq, type, i == 0 ? ' ' : '*', body));
		}
		return sb.toString();
	}

	@Test
	public void stationsChannelsAndStageGainsAreRead() throws Exception {
		// The S text is 421 characters (79+113+37+79+113), which fills records 2 and 3, so the
		// data record is numbered 4.
		String vol = records(1, 'V', bl(10, "02.308~~~~~"))
				+ records(2, 'S', station("TSA") + channel("  ", "BHZ") + bl(58, " 0+1.00000E+09+1.00000E+00 0")
						+ station("TSB") + channel("00", "HHZ"))
				+ records(4, 'D', "999999999999");
		Dataless dl = new Dataless();
		// The stream is wrapped in a PushbackInputStream with a 4096-byte pushback buffer.
		dl.readSeedVolumeDataless(new PushbackInputStream(new ByteArrayInputStream(vol.getBytes(StandardCharsets.US_ASCII)), 4096));
		List<Station> st = dl.getSeedConfig().getStation();
		assertEquals(2, st.size());
		Blockette050 b50 = st.get(1).getBlockette050();
		assertEquals("TT.TSB", b50.getNetworkCode() + "." + b50.getStation());
		assertEquals(104.1234, b50.getLongitude(), 1e-9);
		assertEquals(500, b50.getElevation(), 0);
		Channel bhz = st.get(0).getChannel().get(0);
		// The blank two-space location is read back as an empty string.
		assertEquals("", bhz.getBlockette052().getLocation());
		assertEquals(31.5, bhz.getBlockette052().getLatitude(), 1e-9);
		assertEquals(1e9, bhz.findResponse(0).getBlockette058().getSensitivity(), 0);
		Channel hhz = st.get(1).getChannel().get(0);
		assertEquals("00", hhz.getBlockette052().getLocation());
		assertEquals("HHZ", hhz.getBlockette052().getChannel());
		// No blockette 58 follows TSB's channel, so it has no response for stage 0.
		assertNull(hhz.findResponse(0));
	}
}
