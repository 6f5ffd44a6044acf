/*
 * Stand-in for the outside library class edu.iris.miniseedutils.steim.GenericMiniSeedRecord (not
 * served by any registry): one raw MiniSEED record with its header and decoded samples. Parsing and
 * Steim decoding are handed to seisFile/seedCodec. Codes are trimmed; times are kept as 100-us ticks
 * so that a contiguous next record starts exactly where this one ends (start + n / rate).
 */
package edu.iris.miniseedutils.steim;

import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;

public class GenericMiniSeedRecord {

	private final DataRecord dr;
	private final byte[] bytes;
	private final int[] udata;
	private final long startTicks;
	private final long endTicks;

	private GenericMiniSeedRecord(DataRecord dr, byte[] bytes) throws Exception {
		this.dr = dr;
		this.bytes = bytes;
		udata = dr.decompress().getAsInt();
		Instant st = dr.getStartBtime().toInstant();
		startTicks = st.getEpochSecond() * 10000 + st.getNano() / 100000;
		endTicks = startTicks + Math.round(getNumSamples() * 1e4 / getSampleRate());
	}

	/** Parses the record at buf[0] (buf may be longer); null when it is no decodable data record. */
	public static GenericMiniSeedRecord buildMiniSeedRecord(byte[] buf) {
		try {
			DataRecord dr = (DataRecord) SeedRecord.read(buf);
			return new GenericMiniSeedRecord(dr, Arrays.copyOf(buf, dr.getRecordSize()));
		} catch (Exception e) {
			return null;
		}
	}

	/** Length in bytes of the record at buf[offset], or -1 when it cannot be read. */
	public static int getRecordLength(byte[] buf, int offset) {
		try {
			return SeedRecord.read(new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset)))
					.getRecordSize();
		} catch (Exception e) {
			return -1;
		}
	}

	private DataHeader header() {
		return dr.getHeader();
	}

	public String getNetwork() {
		return header().getNetworkCode().trim();
	}

	public String getStation() {
		return header().getStationIdentifier().trim();
	}

	public String getLocID() {
		return header().getLocationIdentifier().trim();
	}

	public String getChannel() {
		return header().getChannelIdentifier().trim();
	}

	public Timestamp getStartTime() {
		return toTimestamp(startTicks);
	}

	/** Time of the sample after the last one: start + numSamples / sampleRate. */
	public Timestamp getEndTime() {
		return toTimestamp(endTicks);
	}

	private static Timestamp toTimestamp(long ticks) {
		return Timestamp.from(Instant.ofEpochSecond(Math.floorDiv(ticks, 10000), Math.floorMod(ticks, 10000) * 100000));
	}

	double startSeconds() {
		return startTicks / 1e4;
	}

	double endSeconds() {
		return endTicks / 1e4;
	}

	public double getSampleRate() {
		return dr.getSampleRate();
	}

	public int getNumSamples() {
		return header().getNumSamples();
	}

	public int[] getUData() {
		return udata;
	}

	/** A fresh copy of the record's bytes. */
	public byte[] getBytes() {
		return bytes.clone();
	}

	/** 1 step (blockette 300), 2 sine (310), 3 other calibration (320, 390 or activity flag bit 0), else 0. */
	int caliFlag() {
		if (dr.getBlockettes(300).length > 0)
			return 1;
		if (dr.getBlockettes(310).length > 0)
			return 2;
		if (dr.getBlockettes(320).length > 0 || dr.getBlockettes(390).length > 0
				|| (header().getActivityFlags() & 1) != 0)
			return 3;
		return 0;
	}

	public String toString() {
		return getNetwork() + "." + getStation() + "." + getLocID() + "." + getChannel() + " " + getStartTime() + " "
				+ getNumSamples() + " samples at " + getSampleRate() + " Hz";
	}
}
