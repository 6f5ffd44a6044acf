/*
 * Range filter for located origins. feed accepts an RtsOrigin only when its arrival count,
 * residual RMS, median magnitude, latitude and longitude each fall inside inclusive bounds, and
 * the accessors let subclasses or configuration narrow those bounds. With the default values, only
 * the station count and RMS checks can reject anything; the others admit every value.
 */
package cn.org.ralrivel.rts;

public abstract class AbstractRtsOriginHandler implements RtsOriginHandler {
	private int minStation = 0;
	private int maxStation = Integer.MAX_VALUE;
	private double minMag = -9999999999.0;
	private double maxMag = Double.MAX_VALUE;
	private double minLat = -90.0;
	private double maxLat = 90.0;
	private double minLon = -180;
	private double maxLon = 180;
	private double minDepth = 0.0;
	private double maxDepth = 0.0;
	private double minRms = 0.0;
	/**
	 * RMS is the one default bound that is narrow: a residual of 3.5 passes and 3.6 fails.
	 */
	private double maxRms = 3.5;

	/**
	 * Checks run in a fixed order and the first value out of range returns false. Values equal to
	 * a bound pass, because only strict less-than and greater-than reject.
	 */
	public boolean feed(RtsOrigin rtsOrigin) {
		// A null arrival list counts as zero stations, so it is rejected only if minStation is
		// above zero, and it does not throw.
		int nsta = (rtsOrigin.arr == null) ? 0 : rtsOrigin.arr.size();

		// Origins whose md5hash is exactly "EEW" skip the configurable station bounds and always
		// need at least four arrivals. md5hash must be non-null, because equals is called on it.
		if (rtsOrigin.md5hash.equals("EEW")) {
			if (nsta < 4)
				return false;
		} else {
			if (nsta < minStation || nsta > maxStation)
				return false;
		}
		double rms = rtsOrigin.rms_res;
		if (rms < minRms || rms > maxRms)
			return false;
		double mag = rtsOrigin.m_med;
		if (mag < minMag || mag > maxMag)
			return false;
		double lat = rtsOrigin.lat;
		if (lat < minLat || lat > maxLat)
			return false;
		double lon = rtsOrigin.lon;
		if (lon < minLon || lon > maxLon)
			return false;

		return true;
	}

	public double getMaxRms() {
		return maxRms;
	}

	public void setMaxRms(double maxRms) {
		this.maxRms = maxRms;
	}

	public double getMinRms() {
		return minRms;
	}

	public void setMinRms(double minRms) {
		this.minRms = minRms;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	public double getMaxMag() {
		return maxMag;
	}

	public void setMaxMag(double maxMag) {
		this.maxMag = maxMag;
	}

	public int getMaxStation() {
		return maxStation;
	}

	public void setMaxStation(int i) {
		maxStation = i;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLon() {
		return minLon;
	}

	public double getMinDepth() {
		return minDepth;
	}

	public void setMinDepth(double minDepth) {
		this.minDepth = minDepth;
	}

	public double getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(double maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public double getMinMag() {
		return minMag;
	}

	public void setMinMag(double minMag) {
		this.minMag = minMag;
	}

	public int getMinStation() {
		return minStation;
	}

	public void setMinStation(int i) {
		minStation = i;
	}

}
