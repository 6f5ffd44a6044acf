/*
 * Stand-in for the outside library class edu.iris.miniseedutils.steim.MiniSeedRecord (not served
 * by any registry): the detectors' view of one record, times in epoch seconds, end = start + n / rate.
 * getChannelLocatorKey() is "NET.STA.LOC.CHN" with trimmed codes ("NET.STA..CHN" for a blank
 * location), the text cn.org.ralrivel.seis.ChannelLocator.toString() gives.
 */
package edu.iris.miniseedutils.steim;

public class MiniSeedRecord {

	private final String network;
	private final String station;
	private final String locID;
	private final String channel;
	private final double startTime;
	private final double endTime;
	private final double sampleRate;
	private final int[] data;
	private final int caliFlag;

	public MiniSeedRecord(String net, String sta, String loc, String chan, double startTime, double sampleRate,
			int[] data, int caliFlag) {
		this(net, sta, loc, chan, startTime, startTime + data.length / sampleRate, sampleRate, data, caliFlag);
	}

	private MiniSeedRecord(String net, String sta, String loc, String chan, double startTime, double endTime,
			double sampleRate, int[] data, int caliFlag) {
		network = net.trim();
		station = sta.trim();
		locID = loc == null ? "" : loc.trim();
		channel = chan.trim();
		this.startTime = startTime;
		this.endTime = endTime;
		this.sampleRate = sampleRate;
		this.data = data;
		this.caliFlag = caliFlag;
	}

	/** The detectors' view of g, or null when there is none. */
	public static MiniSeedRecord build(GenericMiniSeedRecord g) {
		if (g == null)
			return null;
		return new MiniSeedRecord(g.getNetwork(), g.getStation(), g.getLocID(), g.getChannel(), g.startSeconds(),
				g.endSeconds(), g.getSampleRate(), g.getUData(), g.caliFlag());
	}

	public String getNetwork() {
		return network;
	}

	public String getStation() {
		return station;
	}

	public String getLocID() {
		return locID;
	}

	public String getChannel() {
		return channel;
	}

	public String getChannelLocatorKey() {
		return network + "." + station + "." + locID + "." + channel;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getEndTime() {
		return endTime;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public int getNumSamples() {
		return data.length;
	}

	public int[] getData() {
		return data;
	}

	public int getCaliFlag() {
		return caliFlag;
	}

	public String toString() {
		return getChannelLocatorKey() + " " + new java.sql.Timestamp(Math.round(startTime * 1000)) + " "
				+ data.length + " samples at " + sampleRate + " Hz" + (caliFlag != 0 ? " cali " + caliFlag : "");
	}
}
