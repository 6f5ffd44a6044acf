package cn.org.ralrivel.signal.seismograph;

/**
 * Instrumental seismic intensity of the Chinese seismic intensity scale (GB/T 17742-2020) from the
 * peaks of the three-component vector sums of 0.1-10 Hz acceleration (m/s^2) and velocity (m/s).
 */
public class ChinaIntensity {

	/** I_A = 3.17 lg PGA + 6.59, I_V = 3.00 lg PGV + 9.77; I_V when both reach 6.0, else their mean; within [1, 12]. */
	public static double getIntensity(double pga, double pgv) {
		double ia = 3.17 * Math.log10(pga) + 6.59, iv = 3.00 * Math.log10(pgv) + 9.77;
		double i = ia >= 6.0 && iv >= 6.0 ? iv : (ia + iv) / 2;
		return i >= 1.0 ? Math.min(i, 12.0) : 1.0;
	}

	/** The intensity degree: getIntensity rounded. */
	public static int getIntensity0(double pga, double pgv) {
		return (int) Math.round(getIntensity(pga, pgv));
	}
}
