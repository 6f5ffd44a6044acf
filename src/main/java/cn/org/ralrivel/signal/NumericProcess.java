package cn.org.ralrivel.signal;

/** Numerical integration. */
public class NumericProcess {

	/** Cumulative trapezoidal integral of x with step dt, starting at 0, into a new array. */
	public static double[] trapezium(double[] x, double dt) {
		double[] y = new double[x.length];
		for (int i = 1; i < x.length; i++)
			y[i] = y[i - 1] + dt * (x[i] + x[i - 1]) / 2;
		return y;
	}
}
