package cn.org.ralrivel.seis.location;

/**
 * Magnitude formulas. Amplitudes are ground motion in micrometres (displacement um, velocity
 * um/s), as counts divided by a calibration factor in counts per um/s give; periods in s,
 * distances in degrees unless named km, depths in km. A value out of a formula's range is NaN.
 */
public class Magnitude implements MagnitudeInf {

	/** Mw = 1.22 mB - 2.11 (Bormann & Saul 2008, SRL 79, 698-705) */
	public static double compute_Mw_from_mB(double mB) {
		return 1.22 * mB - 2.11;
	}

	/** Shallow-focus P calibration Q = 5.9 + 0.01 delta, A in micrometres, 20-100 deg (Lowrie, Fundamentals of Geophysics) */
	private static double q(double distDeg) {
		return distDeg < 20 || distDeg > 100 ? Double.NaN : 5.9 + 0.01 * distDeg;
	}

	/** mb = log10(A/T) + Q(delta); the calibration has no depth term, so deep events use it as well */
	public static double compute_mb(double amp, double period, double distDeg, double depthKm) {
		return amp > 0 && period > 0 ? Math.log10(amp / period) + q(distDeg) : Double.NaN;
	}

	/** As compute_mb: one calibration serves shallow and deep events. */
	public static double compute_gfz_mb(double amp, double period, double distDeg, double depthKm) {
		return compute_mb(amp, period, distDeg, depthKm);
	}

	/** mB = log10(Vmax/2pi) + Q(delta), Vmax in micrometres/s (Bormann & Saul 2008), with Q as for mb */
	public static double compute_mb_fromVelocity(double ampVel, double distDeg, double depthKm) {
		return ampVel > 0 ? Math.log10(ampVel / (2 * Math.PI)) + q(distDeg) : Double.NaN;
	}

	/** As compute_mb_fromVelocity. */
	public static double compute_gfz_mb_fromVelocity(double ampVel, double distDeg, double depthKm) {
		return compute_mb_fromVelocity(ampVel, distDeg, depthKm);
	}

	/** ML = log10(A) + 1.11 log10(R) + 0.00189 R - 2.09, A in nm, R in km up to 1000 (Hutton & Boore 1987; IASPEI standard) */
	public double getML(double amp, double distKm, String netDotSta) {
		if (!(amp > 0) || !(distKm > 0) || distKm > 1000)
			return Double.NaN;
		return Math.log10(amp * 1000) + 1.11 * Math.log10(distKm) + 0.00189 * distKm - 2.09;
	}

	public Mag getPreferredMag(double ml, double mb, double mB, double ms, double mwp, double mw, double depthKm) {
		// Types that saturate later come first; Ms is taken for shallow events only.
		double[] v = { mw, mwp, depthKm < 60 ? ms : Double.NaN, mB, mb };
		String[] t = { "Mw", "Mwp", "Ms", "mB", "mb" };
		for (int i = 0; i < v.length; i++)
			if (v[i] > 0)
				return new Mag(v[i], t[i]);
		return new Mag(ml, "ML");
	}
}
