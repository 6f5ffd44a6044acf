package cn.org.ralrivel.seis.location.locsat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Header line of a LocSAT phase-data file: the initial origin time (UTC, "yyyy-MM-dd HH:mm:ss.SSS"),
 * latitude, longitude (degrees) and depth (km); the data times are offsets from that time.
 */
public class PhaseDataHeader {

	private double originTimeInit, latInit, lonInit, depthInit;

	public void parse(String line) throws ParseException {
		String[] f = line.trim().split("\\s+");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		originTimeInit = fmt.parse(f[0] + " " + f[1]).getTime() / 1000.0;
		latInit = Double.parseDouble(f[2]);
		lonInit = Double.parseDouble(f[3]);
		depthInit = Double.parseDouble(f[4]);
	}

	public double getOriginTimeInit() {
		return originTimeInit;
	}

	public double getLatInit() {
		return latInit;
	}

	public double getLonInit() {
		return lonInit;
	}

	public double getDepthInit() {
		return depthInit;
	}
}
