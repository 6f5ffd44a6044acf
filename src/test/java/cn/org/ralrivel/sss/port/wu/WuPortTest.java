/*
 * Plays the digitizer with a local ServerSocket: WuPort connects and sends its channel description
 * followed by a blank line, then reads a text block of two channels; it must notify its DataFrame
 * listeners and return 256-byte MiniSEED records. Decoding every record checks the sample limit,
 * that start times chain without gaps from the block's start, and that the samples come back
 * unchanged.
 */
package cn.org.ralrivel.sss.port.wu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.sss.port.DataFrame;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class WuPortTest {

	/** A block read from the digitizer reaches the listeners and comes back as 256-byte records of at
	 * most maxCompressSamples (or what 3 Steim2 frames hold), contiguous in time, holding the samples. */
	@Test
	public void blockBecomesContiguousRecordsOfTheSamples() throws Exception {
		// A fixed seed makes failures repeatable; channel 0 stays within ±20 and channel 1 within
		// ±1000000, so the encoder meets both small and wide differences.
		Random r = new Random(1);
		int[][] data = new int[2][250];
		for (int i = 0; i < 250; i++) {
			data[0][i] = r.nextInt(41) - 20;
			data[1][i] = r.nextInt(2000000) - 1000000;
		}
		try (ServerSocket ss = new ServerSocket(0)) {
			WuClient c = new WuClient();
			c.setHost("localhost");
			c.setPort(ss.getLocalPort());
			WuPort port = new WuPort();
			port.setWuClient(c);
			port.setChannelDiscription(new String[] { "k=XX/STA/00/BHZ:BHE" });
			port.setMaxCompressSamples(60);
			List<DataFrame> got = new ArrayList<DataFrame>();
			port.addDataFrameEventListener(e -> got.addAll(List.of(e.getValue())));
			port.openComServPort();
			byte[] recs;
			try (Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertEquals("k=XX/STA/00/BHZ:BHE", in.readLine());
				assertEquals("", in.readLine());
				// Each line holds the channel code, epoch second, nanoseconds, rate 100, a 0 field
				// and the samples, with the brackets and commas of Arrays.toString removed; a
				// blank line ends the block.
				String block = "";
				for (int k = 0; k < 2; k++)
					block += "XX/STA/00/BH" + "ZE".charAt(k) + " 1700000000 500000000 100 0 "
							+ Arrays.toString(data[k]).replaceAll("[\\[\\],]", "") + "\n";
				s.getOutputStream().write((block + "\n").getBytes());
				recs = port.readMiniSeedFrame();
			}
			assertEquals(2, got.size());
			int[][] samples = new int[2][0];
			// Each record must start where the previous one of its channel ended; the 500000000 ns
			// in the block gives the .5 s.
			double[] next = { 1700000000.5, 1700000000.5 };
			for (int i = 0; i < recs.length; i += 256) {
				assertEquals(256, GenericMiniSeedRecord.getRecordLength(recs, i));
				MiniSeedRecord m = MiniSeedRecord.build(GenericMiniSeedRecord.buildMiniSeedRecord(Arrays.copyOfRange(recs, i, i + 256)));
				int k = m.getChannel().equals("BHZ") ? 0 : 1;
				assertTrue(m.getNumSamples() <= 60);
				assertEquals(next[k], m.getStartTime(), 1e-4);
				next[k] = m.getEndTime();
				samples[k] = Arrays.copyOf(samples[k], samples[k].length + m.getNumSamples());
				System.arraycopy(m.getData(), 0, samples[k], samples[k].length - m.getNumSamples(), m.getNumSamples());
			}
			assertArrayEquals(data[0], samples[0]);
			assertArrayEquals(data[1], samples[1]);
		}
	}
}
