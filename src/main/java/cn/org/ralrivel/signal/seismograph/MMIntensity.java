package cn.org.ralrivel.signal.seismograph;

import cn.org.ralrivel.signal.ButterFilter;
import cn.org.ralrivel.signal.NumericProcess;

/** Modified Mercalli intensity from PGA and PGV by Wald et al. (1999), Earthquake Spectra 15(3):557-564. */
public class MMIntensity {

	private double pga, pgv;

	/** Horizontal accelerations (m/s^2): de-meaned, high-passed at 0.1 Hz and integrated; peaks kept in cm/s^2 and cm/s. */
	public void setInputAcc(double[] ns, double[] ew, double srate) {
		pga = pgv = 0;
		for (double[] x : new double[][] { ns, ew }) {
			double mean = 0;
			for (double v : x)
				mean += v / x.length;
			double[] a = new double[x.length];
			for (int i = 0; i < a.length; i++)
				a[i] = x[i] - mean;
			a = ButterFilter.getButterFilter(srate, 1, "HP", 1, 0.1, 0)[0].filter(a);
			double[] v = NumericProcess.trapezium(a, 1 / srate);
			for (int i = 0; i < a.length; i++) {
				pga = Math.max(pga, 100 * Math.abs(a[i]));
				pgv = Math.max(pgv, 100 * Math.abs(v[i]));
			}
		}
	}

	/** 2.20 lg PGA + 1.00 below V, 3.66 lg PGA - 1.66 blended into 3.47 lg PGV + 2.35 from V to VII, the PGV relation above; within 1..10. */
	public int getMMI() {
		double ia = 3.66 * Math.log10(pga) - 1.66, iv = 3.47 * Math.log10(pgv) + 2.35;
		double i = ia < 5 ? 2.20 * Math.log10(pga) + 1.00 : ia < 7 ? ia + (iv - ia) * (ia - 5) / 2 : iv;
		return (int) Math.max(1, Math.min(10, Math.round(i)));
	}
}
