package cn.org.ralrivel.seis.location;

import cn.org.ralrivel.seis.BasicStation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Unique station codes of at most 6 characters (the locator's code width) for net+sta: the station
 * code itself when it fits and is free, else its first characters and a base-36 counter.
 */
public class StationMapping {

	private static final int WIDTH = 6;

	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> netStations = new HashMap<String, String>();

	public synchronized void buildStationMap(Collection<? extends BasicStation> stations) {
		codes.clear();
		netStations.clear();
		for (BasicStation bs : stations)
			getStation(bs.getNet(), bs.getSta());
	}

	/** The code of net+sta; a station not in the map gets one now. */
	public synchronized String getStation(String net, String sta) {
		String key = net + "." + sta;
		String code = codes.get(key);
		if (code != null)
			return code;
		code = sta;
		for (int n = 1; code.length() > WIDTH || netStations.containsKey(code); n++) {
			String c = Integer.toString(n, 36).toUpperCase();
			code = sta.substring(0, Math.min(sta.length(), WIDTH - c.length())) + c;
		}
		codes.put(key, code);
		netStations.put(code, key);
		return code;
	}

	/** "NET.STA" of a code, or null if no station has it. */
	public synchronized String getNetStation(String code) {
		return netStations.get(code);
	}
}
