/*
 * Writes Steim1 and Steim2 MiniSEED records with seisFile and checks that GenericMiniSeedRecord
 * and MiniSeedRecord read them back. Checked are the record length despite trailing bytes, the
 * trimmed channel key with a blank location, the start time to 0.1 ms, each record starting
 * exactly where the previous one ended, the calibration flag and the samples themselves. An
 * all-zero buffer must give null.
 */
package edu.iris.miniseedutils.steim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.org.ralrivel.seis.ChannelLocator;

import edu.iris.dmc.seedcodec.B1000Types;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;

/** What detectors rest on: records written with seisFile read back as the same samples, keyed and timed. */
public class MiniSeedRecordTest {

	/** Steim records of samples from t0 at 100 Hz, each in a 1024-byte buffer (512-byte record + junk). */
	static byte[][] records(int[] samples, Instant t0, boolean steim2) throws Exception {
		byte[][] recs = new byte[0][];
		// off advances by as many samples as the encoder fit, so the number of records depends on
		// how well the data compresses.
		for (int off = 0, seq = 1; off < samples.length; seq++) {
			DataHeader h = new DataHeader(seq, 'D', false);
			h.setNetworkCode("XX");
			h.setStationIdentifier("TEST");
			h.setLocationIdentifier("  ");
			h.setChannelIdentifier("BHZ");
			h.setStartBtime(new Btime(t0.plusMillis(off * 10L)));
			h.setSampleRate(100.0);
			// Only the second record sets activity flag bit 0, which the reader must report as
			// calibration flag 3.
			h.setActivityFlags((byte) (seq == 2 ? 1 : 0));
			Blockette1000 b = new Blockette1000();
			b.setEncodingFormat((byte) (steim2 ? B1000Types.STEIM2 : B1000Types.STEIM1));
			b.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
			// 9 is the power of two of the record length: 2^9 = 512 bytes.
			b.setDataRecordLength((byte) 9);
			DataRecord dr = new DataRecord(h);
			dr.addBlockette(b);
			int[] rest = Arrays.copyOfRange(samples, off, samples.length);
			SteimFrameBlock fb = steim2 ? Steim2.encode(rest, 7) : Steim1.encode(rest, 7);
			h.setNumSamples((short) fb.getNumSamples());
			dr.setData(fb.getEncodedData());
			off += fb.getNumSamples();
			recs = Arrays.copyOf(recs, recs.length + 1);
			// Padding to 1024 bytes with 'x' makes the reader rely on the length in the record,
			// not the length of the buffer.
			recs[recs.length - 1] = Arrays.copyOf(dr.toByteArray(), 1024);
			Arrays.fill(recs[recs.length - 1], 512, 1024, (byte) 'x');
		}
		return recs;
	}

	@Test
	public void recordsDecodeToTheSamplesKeyedAndContiguous() throws Exception {
		// The .1234 s fraction checks that precision below a millisecond survives.
		Instant t0 = Instant.parse("2024-01-02T03:04:05.1234Z");
		int[] samples = new int[1500];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (int) (1000 * Math.sin(i / 7.0)) + (i % 13) * 37;
		for (boolean steim2 : new boolean[] { false, true }) {
			int[] got = new int[0];
			MiniSeedRecord prev = null;
			int k = 0;
			for (byte[] buf : records(samples, t0, steim2)) {
				assertEquals(512, GenericMiniSeedRecord.getRecordLength(buf, 0));
				MiniSeedRecord m = MiniSeedRecord.build(GenericMiniSeedRecord.buildMiniSeedRecord(buf));
				assertEquals(new ChannelLocator("XX", "TEST", "", "BHZ").toString(), m.getChannelLocatorKey());
				if (k == 0)
					assertEquals(t0.getEpochSecond() + 0.1234, m.getStartTime(), 1e-6);
				else
					assertEquals(prev.getEndTime(), m.getStartTime(), 0);
				assertEquals(k++ == 1 ? 3 : 0, m.getCaliFlag());
				got = Arrays.copyOf(got, got.length + m.getNumSamples());
				System.arraycopy(m.getData(), 0, got, got.length - m.getNumSamples(), m.getNumSamples());
				prev = m;
			}
			assertArrayEquals(samples, got);
		}
		assertNull(GenericMiniSeedRecord.buildMiniSeedRecord(new byte[512]));
	}
}
