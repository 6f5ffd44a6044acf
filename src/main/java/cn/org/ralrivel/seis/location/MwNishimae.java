package cn.org.ralrivel.seis.location;

/**
 * Mwp of Tsuboi et al. (1995, BSSA 85, 606-613) over a fixed window of minutes after P, with the
 * displacement integral taken as the rms displacement times the window length.
 */
public class MwNishimae {

	private static final double RHO = 3400.0, ALPHA = 7900.0, FP = 0.52;

	private MwNishimae() {
	}

	/**
	 * rms displacement in um over the minutes after P of a vertical velocity trace in counts that
	 * starts taperSamples before P and ends taperSamples after the window: the counts are divided by
	 * gain (counts per um/s), the pre-P mean is removed, the first and last taperSamples are
	 * cosine-tapered and the trace is integrated once. distDeg enters in computeMwp, pct in taperSamples.
	 */
	public static double computeAmp(double[] velCounts, int srate, double gain, int taperSamples, double distDeg,
			int minutes, double pct) {
		int n = velCounts.length, nw = Math.min(minutes * 60 * srate, n - taperSamples);
		double mean = 0;
		for (int i = 0; i < taperSamples && i < n; i++)
			mean += velCounts[i] / taperSamples;
		double u = 0, sum = 0;
		for (int i = 0; i < n; i++) {
			double v = (velCounts[i] - mean) / gain;
			int e = Math.min(i, n - 1 - i);
			if (e < taperSamples)
				v *= 0.5 * (1 - Math.cos(Math.PI * e / taperSamples));
			u += v / srate;
			if (i >= taperSamples && i < taperSamples + nw)
				sum += u * u;
		}
		return nw > 0 ? Math.sqrt(sum / nw) : Double.NaN;
	}

	/** amp in um: rms displacement over the window of minutes */
	public static double computeMwp(double amp, double distDeg, int minutes) {
		if (!(amp > 0) || !(distDeg > 0))
			return Double.NaN;
		double m0 = 4 * Math.PI * RHO * Math.pow(ALPHA, 3) * distDeg * 111.19e3 * amp * 1e-6 * minutes * 60 / FP;
		return (Math.log10(m0) - 9.1) / 1.5;
	}
}
