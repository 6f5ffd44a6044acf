package cn.org.ralrivel.seis.location;

import java.util.Arrays;

/** Small measurements on traces and samples. */
public class LocationMath {

	private LocationMath() {
	}

	/**
	 * Period (s) of the wavelet around the peak at maxIdx, from the crossings of mean within
	 * [from, to): twice the half cycle holding the peak and, where found, the full cycles that begin or
	 * end at its crossings. Returns {period, largest deviation of those estimates}, {NaN, -1} when
	 * the half cycle is not closed inside the window.
	 */
	public static double[] measurePeriod(double[] trc, int maxIdx, int from, int to, double srate, double mean) {
		double l1 = cross(trc, maxIdx, -1, from, to, mean), r1 = cross(trc, maxIdx, 1, from, to, mean);
		if (Double.isNaN(l1) || Double.isNaN(r1))
			return new double[] { Double.NaN, -1 };
		double l2 = cross(trc, (int) Math.floor(l1), -1, from, to, mean);
		double r2 = cross(trc, (int) Math.ceil(r1), 1, from, to, mean);
		double[] p = { 2 * (r1 - l1) / srate, (r2 - l1) / srate, (r1 - l2) / srate };
		double sum = 0, n = 0, err = 0;
		for (double x : p)
			if (!Double.isNaN(x)) {
				sum += x;
				n++;
			}
		for (double x : p)
			if (!Double.isNaN(x))
				err = Math.max(err, Math.abs(x - sum / n));
		return new double[] { sum / n, err };
	}

	/** Fractional index of the first crossing of mean from i on in direction dir, NaN if none. */
	private static double cross(double[] y, int i, int dir, int from, int to, double mean) {
		for (; i + dir >= from && i + dir < to; i += dir) {
			double a = y[i] - mean, b = y[i + dir] - mean;
			if (a * b < 0 || b == 0 && a != 0)
				return i + dir * a / (a - b);
		}
		return Double.NaN;
	}

	/** Median of the first n values; a is left as it was. */
	public static double median(int n, double[] a) {
		double[] s = Arrays.copyOf(a, n);
		Arrays.sort(s);
		return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
	}
}
