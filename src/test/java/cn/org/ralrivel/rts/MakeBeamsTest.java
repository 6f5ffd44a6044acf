/*
 * Runs MakeBeams.main on latitude, longitude and diameter ranges, writing to a temp file that is
 * deleted afterwards, and checks the line count and chosen lines; one test instead starts it in
 * its own JVM with no arguments.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MakeBeamsTest {

	/** A box symmetric about the equator is a region, not the globe. */
	@Test
	public void writesTheGridOfTheRegion() throws Exception {
		File out = File.createTempFile("beams", ".txt");
		try {
			MakeBeams.main(new String[] { "-lat", "-10", "10", "-lon", "100", "110", "-diam", "2", "-o", out.getPath() });
			List<String> lines = Files.readAllLines(out.toPath());
			assertEquals(66, lines.size());
			assertEquals("-10.00 100.00  33.0  3.00 180.0 8", lines.get(0));
			assertEquals(" 10.00 110.00  33.0  3.00 180.0 8", lines.get(65));
		} finally {
			out.delete();
		}
	}

	@Test
	public void noArgumentPrintsTheUsage() throws Exception {
		// A separate process on the same classpath lets the test read the exit status, 255. With
		// stderr merged into stdout, the usage text is caught wherever it is printed.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MakeBeams.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(out, out.startsWith("usage: MakeBeams"));
	}

	/** Rows at or near a pole: one beam at the pole, none without a longitude. */
	@Test
	public void aRangeFromThePoleWritesThePoleOnce() throws Exception {
		File out = File.createTempFile("beams", ".txt");
		try {
			MakeBeams.main(new String[] { "-lat", "-90", "-80", "-lon", "0", "360", "-diam", "5", "-o", out.getPath() });
			List<String> lines = Files.readAllLines(out.toPath());
			assertEquals(1 + 7 + 14, lines.size()); // the pole, rows -85 and -80
			assertEquals(1, lines.stream().filter(l -> l.startsWith("-90.00")).count());
			// This second run overwrites the same output file.
			MakeBeams.main(new String[] { "-lat", "60", "70", "-lon", "100", "101", "-diam", "1", "-o", out.getPath() });
			lines = Files.readAllLines(out.toPath());
			assertEquals(22, lines.size()); // 11 rows, both ends
			// Rows up to 70 degrees over a one-degree span must write no NaN coordinate.
			assertTrue(lines.stream().noneMatch(l -> l.contains("NaN")));
		} finally {
			out.delete();
		}
	}
}
