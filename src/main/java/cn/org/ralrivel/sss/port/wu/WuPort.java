/*
 * Turns each block read from the digitizer into Steim2 MiniSEED bytes. openComServPort sends the
 * channel description through the WuClient. After that, each readMiniSeedFrame reads one block and
 * fires its data frames to the listeners before encoding. It then encodes every frame into as many
 * 256-byte records as its samples need. The record sequence number lives in the port and carries
 * on across calls. setWuClient and setChannelDiscription must be called before opening.
 */
package cn.org.ralrivel.sss.port.wu;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.AbstractComServPort;
import cn.org.ralrivel.sss.port.DataFrame;

import edu.iris.dmc.seedcodec.B1000Types;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Port to a digitizer over a WuClient. Each read takes one block of the described channels, hands its
 * data frames to the listeners and returns them as 256-byte Steim2 MiniSEED records (big-endian, at
 * most maxCompressSamples samples each), concatenated.
 */
public class WuPort extends AbstractComServPort {
	static Logger logger = Logger.getLogger(WuPort.class);

	private WuClient client;
	private String[] description;
	private int seq = 0;

	public void setWuClient(WuClient client) {
		this.client = client;
	}

	/** Elements "key=NET/STA/LOC/C1:C2:C3". */
	public void setChannelDiscription(String[] description) {
		this.description = description;
	}

	public void openComServPort() throws IOException {
		client.open(description);
		logger.info("Digitizer asked for " + Arrays.toString(description));
	}

	public byte[] readMiniSeedFrame() throws IOException {
		DataFrame[] frames = client.readBlock();
		fireDataFrameEvent(frames);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (DataFrame f : frames)
				writeRecords(f, out);
		} catch (Exception e) {
			// Any encoding failure is wrapped, so callers only ever see IOException.
			throw new IOException(e);
		}
		return out.toByteArray();
	}

	public void close() {
		client.close();
	}

	private void writeRecords(DataFrame f, ByteArrayOutputStream out) throws Exception {
		ChannelLocator cl = f.getChannelLocator();
		Instant t0 = Instant.ofEpochSecond(f.time, f.ns);
		for (int off = 0; off < f.data.length;) {
			// Cycles through 1..999999 for the six-digit MiniSEED sequence field: when seq is
			// 999999, 999999 % 999999 + 1 gives 1.
			seq = seq % 999999 + 1;
			DataHeader h = new DataHeader(seq, 'D', false);
			h.setNetworkCode(cl.getNetCode());
			h.setStationIdentifier(cl.getStationCode());
			h.setLocationIdentifier(cl.getLocID());
			h.setChannelIdentifier(cl.getChanCode());
			// Each record starts at the time of its first sample. For example, off 300 at 100 Hz
			// starts 3 s after the frame time.
			h.setStartBtime(new Btime(t0.plusNanos(Math.round(off * 1e9 / f.sampleRate))));
			h.setSampleRate(f.sampleRate);
			// Any non-zero frame flag sets activity flag bit 0.
			if (f.flag != 0)
				h.setActivityFlags((byte) 1);
			Blockette1000 b = new Blockette1000();
			b.setEncodingFormat((byte) B1000Types.STEIM2);
			b.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
			b.setDataRecordLength((byte) 8); // 2^8 = 256 bytes: 64 header, 3 Steim frames
			DataRecord dr = new DataRecord(h);
			dr.addBlockette(b);
			// Encodes at most maxCompressSamples samples into 3 Steim frames. The encoder may take
			// fewer samples than offered, so off advances only by the count actually encoded, and
			// the loop goes on with the rest.
			SteimFrameBlock fb = Steim2.encode(
					Arrays.copyOfRange(f.data, off, Math.min(f.data.length, off + maxCompressSamples)), 3);
			// The sample count comes from the encoded block and must be set before toByteArray
			// writes the header.
			h.setNumSamples((short) fb.getNumSamples());
			dr.setData(fb.getEncodedData());
			out.write(dr.toByteArray());
			off += fb.getNumSamples();
		}
	}
}
