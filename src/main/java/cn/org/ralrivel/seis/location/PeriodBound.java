package cn.org.ralrivel.seis.location;

/** Decides whether a measured {period, error} (LocationMath.measurePeriod) is acceptable. */
public interface PeriodBound {

	boolean accept(double[] par);
}
