package cn.org.ralrivel.seis.picker;

/**
 * Onset picker by Maeda's Akaike information criterion taken straight from the trace:
 * AIC(k) = k log var(x[start..k]) + (n-k-1) log var(x[k+1..end-1]), n = end - start. The onset is
 * the k of least AIC.
 */
public class AICPicker {

	/**
	 * Returns the index into x of the onset in [start, end), or -1 when the window is too short or
	 * no split has two segments with a non-zero variance.
	 */
	public static int pick(double[] x, int start, int end) {
		int n = end - start;
		if (n < 4)
			return -1;
		double[] s1 = new double[n + 1];
		double[] s2 = new double[n + 1];
		for (int i = 0; i < n; i++) {
			s1[i + 1] = s1[i] + x[start + i];
			s2[i + 1] = s2[i] + x[start + i] * x[start + i];
		}
		double eps = 1e-12 * (s2[n] - s1[n] * s1[n] / n) / n;
		int best = -1;
		double min = Double.POSITIVE_INFINITY;
		for (int k = 1; k < n - 2; k++) {
			int na = k + 1, nb = n - na;
			double va = (s2[na] - s1[na] * s1[na] / na) / na;
			double vb = (s2[n] - s2[na] - (s1[n] - s1[na]) * (s1[n] - s1[na]) / nb) / nb;
			if (va <= eps || vb <= eps)
				continue;
			double aic = k * Math.log(va) + (n - k - 1) * Math.log(vb);
			if (aic < min) {
				min = aic;
				best = start + k;
			}
		}
		return best;
	}
}
