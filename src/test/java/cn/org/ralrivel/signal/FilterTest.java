/*
 * Checks filter design and state. Band-pass and high-pass designs must pass tones inside the band
 * at gain 1 and reject far tones. Four filter kinds must give exactly the same output whether the
 * data are fed in one call or in 412-sample pieces.
 */
package cn.org.ralrivel.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.rts.DummyFilter;
import cn.org.ralrivel.signal.filter.design.IIRFilter;
import cn.org.ralrivel.signal.seismograph.IntFilter;
import cn.org.ralrivel.signal.seismograph.WAFilter;

import java.util.Random;
import java.util.function.Supplier;

import org.junit.Test;

public class FilterTest {

	/**
	 * A sine at f Hz sampled at 100 samples/s.
	 */
	static double[] sine(double f, int n) {
		double[] x = new double[n];
		for (int i = 0; i < n; i++)
			x[i] = Math.sin(2 * Math.PI * f * i / 100);
		return x;
	}

	/**
	 * Measures the peak from index from onward so that the start-up transient is skipped.
	 */
	static double peak(double[] y, int from) {
		double m = 0;
		for (int i = from; i < y.length; i++)
			m = Math.max(m, Math.abs(y[i]));
		return m;
	}

	@Test
	public void bandPassPassesItsCentreAndRejectsFarTones() {
		// the pickers' 0.7-5 Hz band-pass at 100 samples/s (order 2 designed with 4 poles)
		double[] b = DummyFilter.getButterFilter(100, 1, "BP", 2, 0.7, 5)[0].getNumCoef();
		double[] a = DummyFilter.getButterFilter(100, 1, "BP", 2, 0.7, 5)[0].getDenCoef();
		// Order 2 designed as 4 poles gives 4 + 1 = 5 numerator coefficients.
		assertEquals(5, b.length);
		// The geometric centre sqrt(0.7 × 5) ≈ 1.87 Hz must pass at gain 1; 30 Hz and 0.02 Hz must
		// fall below 1%, the slow tone being run longer so it settles.
		assertEquals(1, peak(Filter.filter(b, a, sine(Math.sqrt(0.7 * 5), 6000)), 3000), 0.01);
		assertTrue(peak(Filter.filter(b, a, sine(30, 6000)), 3000) < 0.01);
		assertTrue(peak(Filter.filter(b, a, sine(0.02, 20000)), 10000) < 0.01);
		// RtsSMDetector's band reaching Nyquist: a stable 5-pole high-pass at 0.05 Hz
		Filter hp = ButterFilter.getButterFilter(100, 1, "BP", 5, 0.05, 50)[0];
		// A 5 Hz tone must pass at gain 1 after 50000 samples of settling.
		assertEquals(1, peak(Filter.filter(hp.getNumCoef(), hp.getDenCoef(), sine(5, 60000)), 50000), 0.01);
		// Picker's type 2 (high-pass) of order 2 gives B0..B2, A0..A2 with A0 = 1
		IIRFilter d = new IIRFilter();
		d.setFilterType(2);
		d.setOrder(2);
		d.setFreq1(0.075);
		d.setFreq2(50);
		d.setRate(100);
		d.design();
		// Coefficients are read only after design and filterGain have both run, in that order.
		d.filterGain();
		assertEquals(3, d.getNumCoeff().length);
		assertEquals(1.0, d.getDenCoeff()[0], 0);
		assertEquals(1, peak(Filter.filter(d.getNumCoeff(), d.getDenCoeff(), sine(1, 6000)), 3000), 0.01);
	}

	@Test
	public void recordByRecordEqualsOnePass() {
		double[] x = new double[5000];
		Random r = new Random(1);
		for (int i = 0; i < x.length; i++)
			x[i] = 1000 + r.nextGaussian();
		Supplier<?>[] made = { () -> DummyFilter.getButterFilter(100, 1, "BP", 2, 0.7, 5)[0],
				() -> DummyFilter.buildIntensityFilter(100), () -> new IntFilter(100, 1, 0.998),
				() -> WAFilter.buildFilter("RST03", "LG", 1) };
		for (Supplier<?> s : made) {
			// Each supplier makes a fresh filter, so the one-pass result and the piecewise result
			// start from the same state.
			double[] one = ((AbstractFilter) s.get()).filter(x);
			AbstractFilter f = (AbstractFilter) s.get();
			double[] rec = new double[x.length];
			// 5000 samples give twelve pieces of 412 and a last piece of 56; outputs must match
			// exactly, so the filter has to keep its state between calls.
			for (int i = 0; i < x.length; i += 412) {
				double[] part = new double[Math.min(412, x.length - i)];
				System.arraycopy(x, i, part, 0, part.length);
				System.arraycopy(f.filter(part), 0, rec, i, part.length);
			}
			assertArrayEquals(one, rec, 0);
		}
	}
}
