/*
 * Station record for automatic location that adds neighbour data to BasicStation: nearest stations
 * with distance and azimuth, their keys in sorted order, the distance range and an online flag.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.BasicStation;

import java.util.Vector;

public class AutoLocStation extends BasicStation {
	/**
	 * minDist is the distance to the closest neighbour; maxDist is the distance to the farthest
	 * one kept.
	 */
	public float maxDist, minDist;

	public static class DIST_STN implements Comparable<DIST_STN> {
		public String net = "";
		public String sta = "";
		public float dist;
		public float az;

		/**
		 * Orders by ascending distance, compared as floats.
		 */
		public int compareTo(DIST_STN o) {
			if (dist < o.dist)
				return -1;
			else if (dist > o.dist)
				return 1;
			else
				return 0;
		}
	}

	public Vector<DIST_STN> nearSta = new Vector<DIST_STN>(32);
	public Vector<String> sortedSta = new Vector<String>(32);
	public boolean online = true;

	public AutoLocStation() {
	}

	public AutoLocStation(String net, String sta, double lat, double lon, double alt) {
		super(net, sta, lat, lon, alt);
	}
}
