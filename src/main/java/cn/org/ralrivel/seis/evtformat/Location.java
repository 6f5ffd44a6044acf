package cn.org.ralrivel.seis.evtformat;

/** Where a station stands: latitude and longitude in degrees, altitude in km. */
public class Location {

	private double latitude = Double.NaN;
	private double longtitude = Double.NaN;
	private double altitude = Double.NaN;

	public Location() {
	}

	public Location(double latitude, double longtitude, double altitude) {
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongtitude() {
		return longtitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
