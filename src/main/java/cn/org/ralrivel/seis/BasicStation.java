/*
 * Plain holder of one station's network and station codes and its position, readable either
 * through the public fields or through bean getters and setters that touch the same fields.
 */
package cn.org.ralrivel.seis;

/**
 * A station's codes and position: lat/lon in degrees, alt (elevation) in km.
 */
public class BasicStation {

	public String net;
	public String sta;
	public double lat;
	public double lon;
	public double alt;

	public BasicStation() {
	}

	/**
	 * Stores the arguments as given; nothing is checked or converted, so the units are whatever
	 * the caller passes.
	 */
	public BasicStation(String net, String sta, double lat, double lon, double alt) {
		this.net = net;
		this.sta = sta;
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
	}

	public String getNet() {
		return net;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public String getSta() {
		return sta;
	}

	public void setSta(String sta) {
		this.sta = sta;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getAlt() {
		return alt;
	}

	public void setAlt(double alt) {
		this.alt = alt;
	}
}
