package cn.org.ralrivel.rts;

import edu.iris.dmc.seedcodec.B1000Types;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Arrays;

/** MiniSEED made in code for the tests: 512-byte Steim1 records of one channel. */
public class MiniSeedData {

	/** The samples s from startMs at rate (Hz), in as many records as they fill; cali sets the calibration flag. */
	public static byte[] records(String net, String sta, String loc, String chan, long startMs, double rate, int[] s,
			boolean cali) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0, seq = 1; i < s.length; seq++) {
			SteimFrameBlock fb = Steim1.encode(Arrays.copyOfRange(s, i, s.length), 7);
			DataHeader h = new DataHeader(seq, 'D', false);
			h.setNetworkCode(net);
			h.setStationIdentifier(sta);
			h.setLocationIdentifier(loc);
			h.setChannelIdentifier(chan);
			h.setStartBtime(new Btime(Instant.ofEpochMilli(startMs + Math.round(i * 1000 / rate))));
			h.setSampleRate(rate);
			h.setActivityFlags((byte) (cali ? 1 : 0));
			h.setNumSamples((short) fb.getNumSamples());
			Blockette1000 b = new Blockette1000();
			b.setEncodingFormat((byte) B1000Types.STEIM1);
			b.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
			b.setDataRecordLength((byte) 9);
			DataRecord dr = new DataRecord(h);
			dr.addBlockette(b);
			dr.setData(fb.getEncodedData());
			out.write(dr.toByteArray());
			i += fb.getNumSamples();
		}
		return out.toByteArray();
	}
}
