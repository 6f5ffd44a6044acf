/*
 * Computes an STA/LTA trigger over blocks of samples. init sets the window lengths and the on and
 * off ratios. Each apply call seeds the long-term average once, runs both recursive averages
 * sample by sample and records every step in a Status. It then carries the last recorded values
 * into the next block.
 */
package cn.org.ralrivel.rts;

/**
 * this class defined one class to process the sta/lta.
 * 
 */
public class GFZStaLta {
	private int n_sta;
	private int n_lta;
	private int n_dead;
	private int on;
	private double q_on;
	private double q_off;
	private double sta;
	private double lta;
	private double bleed;
	private boolean demo = false;

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean test) {
		demo = test;
	}

	public int state() {
		return on;
	}

	public double sta() {
		return sta;
	}

	public double lta() {
		return lta;
	}

	/**
	 * Three times the mean absolute value, used instead of the root mean square in demo mode.
	 */
	private double _average_sq_test(int n, double[] f) {
		int i = n;
		int k = 0;
		double avg = 0.;

		if (n <= 0)
			return 0.;
		while (i-- > 0)
			avg += Math.abs(f[k++]);

		return 3.0 * avg / n;
	}

	private double _average_sq(int n, double[] f) {
		int i = n;
		int k = 0;
		double avg = 0.;

		if (n <= 0)
			return 0.;
		while (i-- > 0)
			avg += f[k] * f[k++];

		return avg / n;
	}

	public void reset() {
		this.sta = 0;
		// An lta of -1 marks it unseeded, so the next apply recomputes it from the data.
		this.lta = -1.0;
		this.on = 0;
	}

	public void setTriggerRatio(double q_on) {
		this.q_on = q_on;
	}

	public void init(int n_sta, int n_lta, int n_dead, double q_on,
			double q_off, double bleed) {
		if (bleed > 1.0)
			bleed = 1.0;

		if (bleed < 0.0)
			bleed = 0.0;

		this.n_sta = n_sta;
		this.n_lta = n_lta;
		this.n_dead = n_dead;
		this.q_on = q_on;
		this.q_off = q_off;
		this.bleed = bleed;
		this.reset();
	}

	private void stalta(int n, double[] x, Status status) {
		double q;
		double insta = 1.0 / n_sta;
		double inlta = 1.0 / n_lta;

		if (bleed > 1.0)
			bleed = 1.0;
		if (bleed < 0.0)
			bleed = 0.0;

		for (int i = 0; i < n; i++) {
			// lta moves toward sta by 1/n_lta of the gap; while triggered, bleed scales that step,
			// so bleed 0 freezes lta and bleed 1 updates it fully.
			q = (sta - lta) * inlta;
			if (on == 1)
				q *= bleed;
			lta += q;

			sta += (Math.abs(x[i]) - sta) * insta;

			q = sta / lta;
			if (on == 0) {
				// Hysteresis example: with sta 3 and lta 1, q is 3; if q_on is 2.5 the trigger
				// turns on and stays on until q drops below q_off.
				if (q > this.q_on)
					on = 1;
			} else {
				if (q < this.q_off)
					on = 0;
			}
			status.set(sta, lta, on);
		}
	}

	/**
	 * apply sta/lta with data.
	 */
	public int apply(int ndata, double[] data, Status status) {
		/* Initialize long term average: */
		if (lta < 0.0) {
			double avg = 0.0;
			// The seed uses at most n_dead samples; for example, with ndata 100 and n_dead 20 it
			// uses 20.
			int ni = ndata < n_dead ? ndata : n_dead;
			if (demo) {
				avg = _average_sq_test(ni, data);
			} else {
				avg = Math.sqrt(_average_sq(ni, data));
			}
			lta = avg;
		}

		stalta(ndata, data, status);

		// Reads index ndata-1, which holds this block's last step only if the Status started at
		// idx 0.
		sta = status.sta[ndata - 1]; /* short term average */
		lta = status.lta[ndata - 1]; /* long term average */
		on = status.on[ndata - 1]; /* trigger on/off */

		return 0;
	}

	/**
	 * StaLta process status 
	 *
	 */
	public static class Status {
		public int len;
		public int idx = 0;
		public double[] sta;
		public double[] lta;
		public int[] on;

		public Status(int len) {
			this.len = len;
			this.idx = 0;

			this.sta = new double[len];
			this.lta = new double[len];
			this.on = new int[len];
		}

		public void reset() {
			this.idx = 0;
		}

		public void set(double sta, double lta, int on) {
			this.sta[idx] = sta;
			this.lta[idx] = lta;
			this.on[idx] = on;

			idx++;
		}
	}
}
