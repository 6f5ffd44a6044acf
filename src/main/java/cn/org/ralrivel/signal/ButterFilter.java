package cn.org.ralrivel.signal;

import cn.org.ralrivel.signal.filter.design.IIRFilter;

/**
 * Butterworth filters. Tables are named B|A_rate_4[_f1x10_f2]: 4 poles at that sample rate;
 * _4 alone is a high-pass at 0.7 Hz, _4_07_5 a band-pass 0.7-5 Hz, _4_07_10 0.7-10 Hz (a
 * high-pass at 0.7 Hz where the upper corner reaches Nyquist).
 */
public class ButterFilter {

	public static final double[] B_10_4 = t(10, 0)[0], A_10_4 = t(10, 0)[1];
	public static final double[] B_20_4 = t(20, 0)[0], A_20_4 = t(20, 0)[1];
	public static final double[] B_25_4 = t(25, 0)[0], A_25_4 = t(25, 0)[1];
	public static final double[] B_40_4 = t(40, 0)[0], A_40_4 = t(40, 0)[1];
	public static final double[] B_50_4 = t(50, 0)[0], A_50_4 = t(50, 0)[1];
	public static final double[] B_100_4 = t(100, 0)[0], A_100_4 = t(100, 0)[1];
	public static final double[] B_10_4_07_5 = t(10, 5)[0], A_10_4_07_5 = t(10, 5)[1];
	public static final double[] B_20_4_07_5 = t(20, 5)[0], A_20_4_07_5 = t(20, 5)[1];
	public static final double[] B_25_4_07_5 = t(25, 5)[0], A_25_4_07_5 = t(25, 5)[1];
	public static final double[] B_40_4_07_5 = t(40, 5)[0], A_40_4_07_5 = t(40, 5)[1];
	public static final double[] B_50_4_07_5 = t(50, 5)[0], A_50_4_07_5 = t(50, 5)[1];
	public static final double[] B_100_4_07_5 = t(100, 5)[0], A_100_4_07_5 = t(100, 5)[1];
	public static final double[] B_20_4_07_10 = t(20, 10)[0], A_20_4_07_10 = t(20, 10)[1];
	public static final double[] B_25_4_07_10 = t(25, 10)[0], A_25_4_07_10 = t(25, 10)[1];
	public static final double[] B_40_4_07_10 = t(40, 10)[0], A_40_4_07_10 = t(40, 10)[1];
	public static final double[] B_50_4_07_10 = t(50, 10)[0], A_50_4_07_10 = t(50, 10)[1];
	public static final double[] B_100_4_07_10 = t(100, 10)[0], A_100_4_07_10 = t(100, 10)[1];

	/**
	 * One filter per channel, each with its own coefficient arrays, designed with order*2 poles
	 * ("BP", "HP" or "LP"; corners fp1, fp2 in Hz).
	 */
	public static Filter[] getButterFilter(double srate, int nchn, String type, int order, double fp1, double fp2) {
		double[][] c = design(srate, type, order * 2, fp1, fp2);
		Filter[] f = new Filter[nchn];
		for (int i = 0; i < nchn; i++)
			f[i] = new Filter(c[0].clone(), c[1].clone());
		return f;
	}

	private static double[][] t(double srate, double f2) {
		return design(srate, f2 > 0 ? "BP" : "HP", 4, 0.7, f2);
	}

	private static double[][] design(double srate, String type, int order, double f1, double f2) {
		IIRFilter d = new IIRFilter();
		d.setFilterType(type);
		d.setOrder(order);
		d.setFreq1(f1);
		d.setFreq2(f2);
		d.setFreqPoints(250);
		d.setRate(srate);
		d.design();
		d.filterGain();
		return new double[][] { d.getNumCoeff(), d.getDenCoeff() };
	}
}
