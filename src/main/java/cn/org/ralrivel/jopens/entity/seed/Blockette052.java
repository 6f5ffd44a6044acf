/*
 * Stores the channel fields that Dataless takes from a blockette 52: location and channel codes
 * and the channel's own coordinates. All are fixed in the constructor, with no setters.
 */
package cn.org.ralrivel.jopens.entity.seed;

/** Channel identifier blockette: location ("" when blank), channel and coordinates. */
public class Blockette052 {

	/**
	 * Dataless trims a two-character field into this, so a blank location becomes the empty
	 * string.
	 */
	private String location;
	private String channel;
	private double latitude;
	private double longitude;
	private double elevation;

	public Blockette052(String location, String channel, double latitude, double longitude, double elevation) {
		this.location = location;
		this.channel = channel;
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
	}

	public String getLocation() {
		return location;
	}

	public String getChannel() {
		return channel;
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
