package cn.org.ralrivel.signal.filter.design;

import JSci.maths.Complex;

/**
 * Butterworth designer: analog prototype, bilinear transform with pre-warped corners (Hz).
 * The order is the total number of poles (a band-pass gets order/2 prototype poles), so the
 * coefficient arrays have order+1 entries and den[0] = 1. High-pass uses freq1, low-pass freq2,
 * band-pass both; a band-pass whose freq2 reaches Nyquist becomes a high-pass at freq1 with
 * order/2 poles. design() leaves the numerator monic; filterGain() scales it to unit peak gain.
 */
public class IIRFilter {

	private static final int LP = 1, HP = 2, BP = 3;

	private int type = BP, order, freqPoints = 250;
	private double freq1, freq2, rate;
	private double[] num, den;
	private int kind;
	private double fRef;

	/** "LP", "HP" or "BP". */
	public void setFilterType(String t) {
		if (t.equalsIgnoreCase("LP"))
			type = LP;
		else if (t.equalsIgnoreCase("HP"))
			type = HP;
		else if (t.equalsIgnoreCase("BP"))
			type = BP;
		else
			throw new IllegalArgumentException("filter type " + t);
	}

	/** 1 low-pass, 2 high-pass, 3 band-pass. */
	public void setFilterType(int t) {
		if (t < LP || t > BP)
			throw new IllegalArgumentException("filter type " + t);
		type = t;
	}

	public void setOrder(int n) {
		order = n;
	}

	public void setFreq1(double hz) {
		freq1 = hz;
	}

	public void setFreq2(double hz) {
		freq2 = hz;
	}

	public void setFreqPoints(int n) {
		freqPoints = n;
	}

	public void setRate(double fs) {
		rate = fs;
	}

	public void design() {
		kind = type;
		int m = type == BP ? Math.max(1, order / 2) : order;
		if (kind == BP && freq2 >= rate / 2)
			kind = HP;
		double k = 2 * rate;
		double w1 = k * Math.tan(Math.PI * freq1 / rate), w2 = k * Math.tan(Math.PI * freq2 / rate);
		int np = kind == BP ? 2 * m : m;
		Complex[] p = new Complex[np], z = new Complex[np];
		for (int i = 0, j = 0; i < m; i++) {
			Complex s = Complex.polar(1, Math.PI * (2 * i + m + 1) / (2 * m));
			if (kind == LP) {
				p[j] = s.multiply(w2);
				z[j++] = new Complex(-1, 0);
			} else if (kind == HP) {
				p[j] = new Complex(w1, 0).divide(s);
				z[j++] = Complex.ONE;
			} else {
				Complex h = s.multiply((w2 - w1) / 2);
				Complex r = h.multiply(h).subtractReal(w1 * w2).sqrt();
				p[j] = h.add(r);
				z[j++] = Complex.ONE;
				p[j] = h.subtract(r);
				z[j++] = new Complex(-1, 0);
			}
		}
		for (int i = 0; i < np; i++)
			p[i] = p[i].addReal(k).divide(new Complex(k, 0).subtract(p[i]));
		num = poly(z);
		den = poly(p);
		fRef = kind == LP ? 0 : kind == HP ? rate / 2 : rate / Math.PI * Math.atan(Math.sqrt(w1 * w2) / k);
	}

	/** Scales the numerator so that the largest |H| over freqPoints frequencies in [0, rate/2] and the band centre is 1; returns that peak before scaling. */
	public double filterGain() {
		double g = gain(fRef);
		for (int i = 0; i < freqPoints; i++)
			g = Math.max(g, gain(i * rate / 2 / Math.max(1, freqPoints - 1)));
		for (int i = 0; i < num.length; i++)
			num[i] /= g;
		return g;
	}

	public double[] getNumCoeff() {
		return num;
	}

	public double[] getDenCoeff() {
		return den;
	}

	private double gain(double f) {
		Complex e = Complex.polar(1, -2 * Math.PI * f / rate);
		return eval(num, e).mod() / eval(den, e).mod();
	}

	private static Complex eval(double[] c, Complex e) {
		Complex s = Complex.ZERO;
		for (int i = c.length - 1; i >= 0; i--)
			s = s.multiply(e).addReal(c[i]);
		return s;
	}

	/** Coefficients of prod (1 - r z^-1). */
	private static double[] poly(Complex[] roots) {
		Complex[] c = new Complex[roots.length + 1];
		c[0] = Complex.ONE;
		for (int i = 1; i < c.length; i++)
			c[i] = Complex.ZERO;
		for (int i = 0; i < roots.length; i++)
			for (int j = i + 1; j > 0; j--)
				c[j] = c[j].subtract(roots[i].multiply(c[j - 1]));
		double[] d = new double[c.length];
		for (int i = 0; i < d.length; i++)
			d[i] = c[i].real();
		return d;
	}
}
