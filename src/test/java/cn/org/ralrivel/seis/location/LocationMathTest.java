/*
 * Checks LocationMath's period measurement on a pure sine around a known peak, and its median,
 * which must not reorder the caller's array.
 */
package cn.org.ralrivel.seis.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationMathTest {

	@Test
	public void periodOfTheWaveletAroundThePeak() {
		double[] trc = new double[200];
		for (int i = 0; i < trc.length; i++)
			trc[i] = 3 + Math.sin(2 * Math.PI * i / 20.0 + 0.3);
		int max = 64; // 0.3 + 2 pi 64 / 20 is nearest pi/2 + 6 pi
		// A 20-sample cycle at a rate of 2.0 lasts 10 s, which is the expected first result; the
		// second result must be 0.
		double[] par = LocationMath.measurePeriod(trc, max, 0, trc.length, 2.0, 3);
		assertEquals(10.0, par[0], 0.01);
		assertEquals(0, par[1], 0.01);
		// Starting the window two samples before the peak is expected to give NaN for the period.
		par = LocationMath.measurePeriod(trc, max, max - 2, trc.length, 2.0, 3);
		assertTrue(Double.isNaN(par[0]));
	}

	@Test
	public void medianLeavesTheSamplesAlone() {
		double[] a = { 5, 1, 3, 2 };
		// With an even count the two middle values, 2 and 3, are averaged to 2.5; over the first
		// three elements (5, 1, 3) the median is 3.
		assertEquals(2.5, LocationMath.median(4, a), 0);
		assertEquals(3, LocationMath.median(3, a), 0);
		assertArrayEquals(new double[] { 5, 1, 3, 2 }, a, 0);
	}
}
