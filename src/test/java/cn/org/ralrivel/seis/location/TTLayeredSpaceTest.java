/*
 * Loads a two-layer model from a temporary file: a 6 km/s crust over an 8 km/s mantle starting at
 * 30 km, with an S to P ratio of 1.75. It then checks the direct and head-wave times that t_region
 * writes into a caller-supplied phase array.
 */
package cn.org.ralrivel.seis.location;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

public class TTLayeredSpaceTest {

	@Test
	public void directWavesAndHeadWavesBeyondTheirCrossing() throws Exception {
		File f = File.createTempFile("model", ".txt");
		try (PrintWriter pw = new PrintWriter(f)) {
			pw.println("# crust over mantle\nlay 0 6.0\nlay 30 8.0\npsratio 1.75");
		}
		TTLayeredSpace tl = new TTLayeredSpace();
		try {
			tl.loadModel(f.getPath());
		} finally {
			f.delete();
		}
		TTLayeredSpace.TPHASE[] t = new TTLayeredSpace.TPHASE[4];
		for (int i = 0; i < 4; i++)
			t[i] = new TTLayeredSpace.TPHASE();
		// At zero distance only the direct P and S are expected, so 2 phases.
		assertEquals(2, tl.t_region(0, 10, t));
		assertEquals(10 / 6.0, t[0].t, 1e-6);
		assertEquals(1.75 * 10 / 6.0, t[1].t, 1e-6);
		// At 300 km the two head waves are added, making 4 phases.
		assertEquals(4, tl.t_region(300, 10, t));
		assertEquals(Math.hypot(300, 10) / 6.0, t[0].t, 1e-6);
		// Head-wave time is x/v2 + (2h - z)·sqrt(1/v1² - 1/v2²) with h 30 and z 10, giving 300/8 +
		// 50·sqrt(1/36 - 1/64).
		double head = 300 / 8.0 + 50 * Math.sqrt(1 / 36.0 - 1 / 64.0);
		assertEquals(head, t[2].t, 1e-6);
		// The S head wave takes 1.75 times as long as the P head wave.
		assertEquals(1.75 * head, t[3].t, 1e-6);
	}
}
