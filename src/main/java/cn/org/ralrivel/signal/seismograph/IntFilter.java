package cn.org.ralrivel.signal.seismograph;

/**
 * Leaky trapezoidal integrator behind a one-pole DC blocker, so that an offset in the input does
 * not run away: h[n] = leak*(h[n-1] + x[n] - x[n-1]), y[n] = leak*y[n-1] + p2*(h[n] + h[n-1])/(2*srate).
 * The blocker starts from the first sample; output units are input units times seconds.
 */
public class IntFilter extends SeisFilter {

	private final double dt2, p2, leak;
	private double x1 = Double.NaN, h1, y1;

	public IntFilter(int srate, double p2, double leak) {
		dt2 = 0.5 / srate;
		this.p2 = p2;
		this.leak = leak;
	}

	public double filter(double x) {
		if (Double.isNaN(x1))
			x1 = x;
		double h = leak * (h1 + x - x1);
		y1 = leak * y1 + p2 * dt2 * (h + h1);
		x1 = x;
		h1 = h;
		return y1;
	}
}
