/*
 * Feeds synthetic three-component P waves from known back azimuths, with either first-motion sign,
 * to Polarization. It checks that the back azimuth comes back within 1 degree and that the largest
 * eigenvalue of the signal window exceeds that of a quiet window by more than 100 times.
 */
package cn.org.ralrivel.seis.pca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolarizationTest {

	/** A P wave from back azimuth baz (up-going first motion when sign is 1) after 100 samples of quiet, on offsets. */
	static double[][] wave(double baz, int sign) {
		double[][] nez = new double[300][];
		// The horizontal motion points away from the source, along back azimuth + 180 degrees.
		double away = Math.toRadians(baz + 180);
		for (int i = 0; i < 300; i++) {
			// The first 100 rows carry no wave; after that a decaying sine plus a small 1.7
			// rad/sample term goes into all three components.
			double s = i < 100 ? 0 : sign * 100 * Math.sin(i * 0.3) * Math.exp(-(i - 100) / 80.0) + Math.sin(i * 1.7);
			// Rows are north, east and up, with offsets 500, -20 and 3 and an extra cosine term on
			// north only, so the quiet window still has a nonzero eigenvalue.
			nez[i] = new double[] { 500 + 0.8 * s * Math.cos(away) + Math.cos(i * 2.9), -20 + 0.8 * s * Math.sin(away), 3 + 0.6 * s };
		}
		return nez;
	}

	@Test
	public void backAzimuthOfAPWaveWhicheverItsFirstMotion() {
		Polarization p = new Polarization();
		for (double baz : new double[] { 60, 200, 330 })
			for (int sign : new int[] { 1, -1 }) {
				// The back azimuth must come out right for both signs, so the 180-degree ambiguity
				// has to be resolved.
				p.calPolarization(wave(baz, sign), 100, 200);
				assertEquals(baz, p.getEQAzi3(), 1);
				double signal = p.getMaxEig();
				p.calPolarization(wave(baz, sign), -50, 100); // rows 0..49: quiet
				assertTrue(signal > 100 * p.getMaxEig() && p.getMaxEig() > 0);
			}
	}
}
