package cn.org.ralrivel.seis.location;

/**
 * Moment magnitude Mwp from the P-wave displacement integral (Tsuboi et al. 1995, BSSA 85,
 * 606-613): M0 = 4 pi rho alpha^3 r max|int u dt| / Fp, Mwp = (log10 M0 - 9.1) / 1.5.
 */
public class MwTsuboi {

	private static final double RHO = 3400.0, ALPHA = 7900.0, FP = 0.52;

	private MwTsuboi() {
	}

	/**
	 * max|int u dt| in um s of a vertical velocity trace in counts that starts nPre samples before
	 * P: the counts are divided by gain (counts per um/s), the pre-P mean is removed, taperPct of
	 * the trace at each end is cosine-tapered, and the trace is integrated twice from P on.
	 * distDeg is not needed here: computeMwp holds the distance term.
	 */
	public static double computeAmp(double[] velCounts, int srate, double gain, int nPre, double distDeg,
			double taperPct) {
		int n = velCounts.length;
		double mean = 0;
		for (int i = 0; i < nPre && i < n; i++)
			mean += velCounts[i] / nPre;
		int nt = (int) (n * taperPct);
		double dt = 1.0 / srate, u = 0, w = 0, max = 0;
		for (int i = nPre; i < n; i++) {
			double v = (velCounts[i] - mean) / gain;
			int e = Math.min(i, n - 1 - i);
			if (e < nt)
				v *= 0.5 * (1 - Math.cos(Math.PI * e / nt));
			u += v * dt;
			w += u * dt;
			max = Math.max(max, Math.abs(w));
		}
		return max;
	}

	/** amp in um s */
	public static double computeMwp(double amp, double distDeg) {
		if (!(amp > 0) || !(distDeg > 0))
			return Double.NaN;
		double m0 = 4 * Math.PI * RHO * Math.pow(ALPHA, 3) * distDeg * 111.19e3 * amp * 1e-6 / FP;
		return (Math.log10(m0) - 9.1) / 1.5;
	}
}
