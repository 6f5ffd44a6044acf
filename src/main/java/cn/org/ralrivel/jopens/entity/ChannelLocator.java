package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;

/**
 * Network, station, location and channel codes of a pick or phase; text form "NET.STA.LOC.CHN".
 * A blank location code is kept as "".
 */
public class ChannelLocator implements Serializable {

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

	public String toString() {
		return netCode + "." + stationCode + "." + locID + "." + chanCode;
	}

	public boolean equals(Object o) {
		return o instanceof ChannelLocator && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
