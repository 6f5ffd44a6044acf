/*
 * Stores the station fields that Dataless takes from a blockette 50: network and station codes,
 * latitude, longitude and elevation. All are fixed in the constructor, with no checks and no
 * setters.
 */
package cn.org.ralrivel.jopens.entity.seed;

/** Station identifier blockette: codes and coordinates (degrees, metres). */
public class Blockette050 {

	private String networkCode;
	/**
	 * Dataless fills it from a five-character field with the padding trimmed.
	 */
	private String station;
	private double latitude;
	private double longitude;
	private double elevation;

	public Blockette050(String networkCode, String station, double latitude, double longitude, double elevation) {
		this.networkCode = networkCode;
		this.station = station;
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
	}

	public String getNetworkCode() {
		return networkCode;
	}

	public String getStation() {
		return station;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getElevation() {
		return elevation;
	}
}
