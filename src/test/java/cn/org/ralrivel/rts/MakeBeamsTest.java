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
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MakeBeams.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(out, out.startsWith("usage: MakeBeams"));
	}
}
