package cn.org.ralrivel.convert;

/** Distances and azimuths on the earth; angles in degrees, point 1 then point 2. */
public class SphereUtil {

	private static final double RAD = Math.PI / 180.0;

	public static class DELTAI {
		/** epicentral distance, degrees */
		public double delta;
		/** azimuth at point 1 towards point 2 */
		public double az1;
		/** azimuth at point 2 towards point 1 */
		public double az2;
	}

	private SphereUtil() {
	}

	/** Geocentric latitude of a geographic one, radians. */
	private static double geocentric(double lat) {
		return Math.atan(0.993305621334896 * Math.tan(lat * RAD));
	}

	public static DELTAI deltai(double lat1, double lon1, double lat2, double lon2) {
		double p1 = geocentric(lat1), p2 = geocentric(lat2);
		double dl = (lon2 - lon1) * RAD;
		DELTAI d = new DELTAI();
		double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
		d.delta = Math.acos(Math.max(-1.0, Math.min(1.0, c))) / RAD;
		d.az1 = azimuth(p1, p2, dl);
		d.az2 = azimuth(p2, p1, -dl);
		return d;
	}

	private static double azimuth(double p1, double p2, double dl) {
		double az = Math.atan2(Math.sin(dl) * Math.cos(p2),
				Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)) / RAD;
		return az < 0 ? az + 360.0 : az;
	}

	/** Great-circle distance in degrees. */
	public static double distOnSphere(double lat1, double lon1, double lat2, double lon2) {
		return deltai(lat1, lon1, lat2, lon2).delta;
	}

	/** Distance in km on a sphere of radius 6371 km (haversine). */
	public static double utmcal(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin((lat2 - lat1) * RAD / 2), 2)
				+ Math.cos(lat1 * RAD) * Math.cos(lat2 * RAD) * Math.pow(Math.sin((lon2 - lon1) * RAD / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
