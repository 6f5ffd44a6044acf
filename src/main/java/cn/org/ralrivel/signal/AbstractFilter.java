package cn.org.ralrivel.signal;

/** A streaming filter: its state carries over from one call to the next. */
public abstract class AbstractFilter {

	public abstract double filter(double x);

	/** Filters x into a new array of the same length; x is left untouched. */
	public double[] filter(double[] x) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = filter(x[i]);
		return y;
	}
}
