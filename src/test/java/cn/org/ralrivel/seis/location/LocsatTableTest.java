/*
 * Compares LocsatTable's interpolated travel times with TauP for iasp91 within 0.05 s, including
 * an unknown phase and a depth beyond the table. A second test reads a small hand-written table
 * and checks bilinear interpolation and the handling of a missing value.
 */
package cn.org.ralrivel.seis.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

import cn.org.ralrivel.util.PropsUtil;

public class LocsatTableTest {

	@Test
	public void tablesAgreeWithTauP() throws Exception {
		LocsatTable lt = new LocsatTable();
		// The iasp91 tables are looked up under the JOPENS_HOME directory.
		String prefix = new File(PropsUtil.JOPENS_HOME, "lib/locsat/tables/iasp91").getAbsolutePath();
		lt.setup_tttables(prefix, LocsatTable.default_phases, LocsatTable.default_phases.length);
		TauPToolkit tk = new TauPToolkit();
		tk.setTauModel("iasp91");
		double[] src = { 0, 0, 100 }, at30 = { 0, 30 };
		assertEquals(tk.calTravelTime(src, at30, "P"), lt.calTravelTime(100, 30, "P"), 0.05);
		assertEquals(tk.calTravelTime(src, at30, "sP"), lt.calTravelTime(100, 30, "sP"), 0.05);
		double[] src10 = { 0, 0, 10 }, at2 = { 0, 2.03 };
		// The table's Pg is compared with the faster of TauP's Pg and p at this short distance.
		double pg = Math.min(tk.calTravelTime(src10, at2, "Pg"), tk.calTravelTime(src10, at2, "p"));
		assertEquals(pg, lt.calTravelTime(10, 2.03, "Pg"), 0.05);
		// TauP gives NaN for Pdiff at 30 degrees, and the table must give NaN for an unknown phase
		// name and for a depth of 800 km.
		assertTrue(Double.isNaN(tk.calTravelTime(src, at30, "Pdiff")));
		assertTrue(Double.isNaN(lt.calTravelTime(100, 30, "Px")));
		assertTrue(Double.isNaN(lt.calTravelTime(800, 30, "P")));
	}

	@Test
	public void aTableFileAtThePrefixIsReadInstead() throws Exception {
		File dir = Files.createTempDirectory("tables").toFile();
		File f = new File(dir, "tab.P");
		try (PrintWriter pw = new PrintWriter(f)) {
			// Table layout: a header line, a depth count and its depths, a distance count and its
			// distances, then one row of times for each depth.
			pw.println("n # P test table");
			pw.println("2 # number of depth samples\n0 100\n3 # number of distances\n1 2 3");
			pw.println("# z = 0\n10 20 30\n# z = 100\n30 40 -1");
		}
		try {
			LocsatTable lt = new LocsatTable();
			lt.setup_tttables(new File(dir, "tab").getPath(), new String[] { "P" }, 1);
			// Depth 50 and distance 1.5 lie midway between corner times 10, 20, 30 and 40, so
			// their average is 25.
			assertEquals(25, lt.calTravelTime(50, 1.5, "P"), 1e-9);
			// At distance 2.5 one corner is -1, and the result must be NaN.
			assertTrue(Double.isNaN(lt.calTravelTime(50, 2.5, "P")));
		} finally {
			f.delete();
			dir.delete();
		}
	}
}
