package cn.org.ralrivel.signal.seismograph;

/**
 * Leaky trapezoidal integrator behind a one-pole DC blocker, so that an offset in the input does
 * not run away: h[n] = leak*(h[n-1] + x[n] - x[n-1]), y[n] = leak*y[n-1] + gain*(h[n] + h[n-1])/(2*srate).
 * The blocker starts from the first sample; output units are input units times seconds.
 */
public class IntFilter extends SeisFilter {

	private final double dt2, gain, leak;
	private double x1 = Double.NaN, h1, y1;

	public IntFilter(int srate, double gain, double leak) {
		dt2 = 0.5 / srate;
		this.gain = gain;
		this.leak = leak;
	}

	public double filter(double x) {
		if (Double.isNaN(x1))
			x1 = x;
		double h = leak * (h1 + x - x1);
		y1 = leak * y1 + gain * dt2 * (h + h1);
		x1 = x;
		h1 = h;
		return y1;
	}
}
