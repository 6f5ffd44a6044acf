package cn.org.ralrivel.signal.seismograph;

import cn.org.ralrivel.signal.Filter;

/**
 * Response-spectrum oscillator: "RSTxx" is a 5 %-damped single-degree-of-freedom oscillator of
 * period xx/10 s driven by ground acceleration (input type "LG"); the output is the pseudo-spectral
 * acceleration w0^2*u times gain, from H(s) = -w0^2/(s^2 + 2hw0 s + w0^2) by the bilinear transform
 * pre-warped at w0. The factory has no rate argument: filters are made for 100 samples/s.
 */
public class WAFilter extends SeisFilter {

	private static final double RATE = 100, DAMPING = 0.05;

	private final Filter f;
	private final double gain;

	private WAFilter(Filter f, double gain) {
		this.f = f;
		this.gain = gain;
	}

	public static WAFilter buildFilter(String name, String inputType, double gain) {
		if (!name.startsWith("RST") || !"LG".equals(inputType))
			throw new IllegalArgumentException(name + " " + inputType);
		double w0 = 2 * Math.PI / (Integer.parseInt(name.substring(3)) / 10.0);
		double k = w0 / Math.tan(w0 / (2 * RATE)), k2 = k * k, w2 = w0 * w0, hk = 2 * DAMPING * w0 * k;
		return new WAFilter(new Filter(new double[] { -w2, -2 * w2, -w2 },
				new double[] { k2 + hk + w2, 2 * (w2 - k2), k2 - hk + w2 }), gain);
	}

	public double filter(double x) {
		return gain * f.filter(x);
	}
}
