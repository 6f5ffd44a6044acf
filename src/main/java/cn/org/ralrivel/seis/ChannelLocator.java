package cn.org.ralrivel.seis;

import java.io.Serializable;

/**
 * Network, station, location and channel codes of one channel. The text form
 * "NET.STA.LOC.CHN" (blank location: "NET.STA..CHN") is the key detectors are registered under;
 * MiniSeedRecord.getChannelLocatorKey() builds the same text, and parse() inverts it.
 */
public class ChannelLocator implements Serializable, Comparable<ChannelLocator> {

	private static final long serialVersionUID = 1L;

	private String netCode;
	private String stationCode;
	private String locID;
	private String chanCode;

	public ChannelLocator(String net, String sta, String loc, String chan) {
		netCode = net;
		stationCode = sta;
		locID = loc == null ? "" : loc.trim();
		chanCode = chan;
	}

	public static ChannelLocator parse(String s) {
		String[] f = s.trim().split("\\.", -1);
		if (f.length != 4)
			throw new IllegalArgumentException("Not a channel locator: " + s);
		return new ChannelLocator(f[0], f[1], f[2], f[3]);
	}

	public String getNetCode() {
		return netCode;
	}

	public String getStationCode() {
		return stationCode;
	}

	public String getLocID() {
		return locID;
	}

	public String getChanCode() {
		return chanCode;
	}

	public String toString(String sep) {
		return netCode + sep + stationCode + sep + locID + sep + chanCode;
	}

	public String toDotString() {
		return toString(".");
	}

	public String toString() {
		return toString(".");
	}

	public boolean equals(Object o) {
		return o instanceof ChannelLocator && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public int compareTo(ChannelLocator o) {
		return toString().compareTo(o.toString());
	}
}
