package cn.org.ralrivel.signal;

/**
 * IIR/FIR filter y[n] = (sum b[k]x[n-k] - sum_{k>=1} a[k]y[n-k]) / a[0] in transposed direct form II,
 * starting from rest; the state is kept between calls, so a trace filtered record by record gives
 * what one pass gives.
 */
public class Filter extends AbstractFilter {

	private final double[] b, a;
	private final double[] nb, na, z;

	public Filter(double[] b, double[] a) {
		this.b = b;
		this.a = a;
		int n = Math.max(b.length, a.length);
		nb = new double[n];
		na = new double[n];
		z = new double[n];
		for (int i = 0; i < b.length; i++)
			nb[i] = b[i] / a[0];
		for (int i = 0; i < a.length; i++)
			na[i] = a[i] / a[0];
	}

	public double[] getNumCoef() {
		return b;
	}

	public double[] getDenCoef() {
		return a;
	}

	public double filter(double x) {
		double y = nb[0] * x + z[0];
		for (int i = 1; i < z.length; i++)
			z[i - 1] = nb[i] * x - na[i] * y + z[i];
		return y;
	}

	/** One pass over x from rest, into a new array. */
	public static double[] filter(double[] b, double[] a, double[] x) {
		return new Filter(b, a).filter(x);
	}
}
