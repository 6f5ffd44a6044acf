package cn.org.ralrivel.signal;

/** Small trace operations. */
public class Numeric {

	/** Replaces each run of NaN (the gap marker) by a straight line between its neighbours; a run at either end takes the nearest valid value. */
	public static void linearFillGaps(double[] x) {
		int last = -1;
		for (int i = 0; i <= x.length; i++) {
			if (i < x.length && Double.isNaN(x[i]))
				continue;
			for (int j = last + 1; j < i; j++) {
				if (last < 0)
					x[j] = i < x.length ? x[i] : 0;
				else if (i == x.length)
					x[j] = x[last];
				else
					x[j] = x[last] + (x[i] - x[last]) * (j - last) / (i - last);
			}
			last = i;
		}
	}

	/** Cosine (Hann) ramp over ntaper samples (at most n/2) at both ends of x[0..n), in place. */
	public static void taper(double[] x, int n, int ntaper) {
		int m = Math.min(ntaper, n / 2);
		for (int i = 0; i < m; i++) {
			double w = 0.5 * (1 - Math.cos(Math.PI * i / m));
			x[i] *= w;
			x[n - 1 - i] *= w;
		}
	}

	/** Envelope of x: rectified, instant attack, exponential decay with time constant tau (s). */
	public static double[] envelopeRC(double[] x, double srate, double tau) {
		double decay = Math.exp(-1 / (srate * tau));
		double[] y = new double[x.length];
		double e = 0;
		for (int i = 0; i < x.length; i++) {
			e = Math.max(Math.abs(x[i]), e * decay);
			y[i] = e;
		}
		return y;
	}
}
