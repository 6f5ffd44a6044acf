package cn.org.ralrivel.seis.location.locsat;

import cn.org.ralrivel.seis.location.StationMapping;

/**
 * One datum for the locator: a travel time ("t", s after the reference time), azimuth ("a", degrees)
 * or slowness ("s", s/degree) at a station, defining ("d") or not ("n"), with its standard error.
 * A line of a phase-data file reads "sta phase type def datum stderr".
 */
public class Phase {

	/** standard error of an automatic onset time, s */
	private static final float PICK_STD_ERR = 0.5f;

	private int id;
	private String stationCode;
	private String phase;
	private String dataType;
	private String arrivalType;
	private float datum;
	private float stdErr;

	/** The onset of p as travel-time datum index, relative to refTime (epoch s), station code from smap. */
	public void parse(double refTime, int index, cn.org.ralrivel.seis.Phase p, StationMapping smap) {
		id = index;
		stationCode = smap.getStation(p.getNetCode(), p.getStationCode());
		phase = p.getPhaseName();
		dataType = "t";
		datum = (float) (p.getPhaseTime().getTime() / 1000.0 - refTime);
		stdErr = PICK_STD_ERR;
		arrivalType = "d";
	}

	public void parse(String line) {
		String[] f = line.trim().split("\\s+");
		stationCode = f[0];
		phase = f[1];
		dataType = f[2];
		arrivalType = f[3];
		datum = Float.parseFloat(f[4]);
		stdErr = Float.parseFloat(f[5]);
	}

	public int getId() {
		return id;
	}

	public String getStationCode() {
		return stationCode;
	}

	public String getPhase() {
		return phase;
	}

	public String getDataType() {
		return dataType;
	}

	public String getArrivalType() {
		return arrivalType;
	}

	public float getDatum() {
		return datum;
	}

	public float getStdErr() {
		return stdErr;
	}
}
