package cn.org.ralrivel.seis.location.locsat;

/** One line of a LocSAT station file: code, latitude, longitude (degrees), elevation (km). */
public class Station {

	private String stationCode;
	private double lat, lon, elev;

	public void parse(String line) {
		String[] f = line.trim().split("\\s+");
		stationCode = f[0];
		lat = Double.parseDouble(f[1]);
		lon = Double.parseDouble(f[2]);
		elev = Double.parseDouble(f[3]);
	}

	public String getStationCode() {
		return stationCode;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public double getElev() {
		return elev;
	}
}
