package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The mains that work on files: LocSATWrapper (TestCase/LocSATWrapper/*), LocationBeam (cfg/beams.txt). */
public class LocationMainsTest {

	@Test
	public void locSATWrapperLocatesTheEventOfItsFiles() throws Exception {
		File out = new File("/tmp/locsat_out");
		try {
			LocSATWrapper.main(null);
			List<String> l = Files.readAllLines(out.toPath());
			assertEquals("status 0", l.get(l.size() - 1));
			String[] it = null;
			for (String s : l)
				if (s.startsWith("iter"))
					it = s.trim().split("\\s+");
			assertEquals(30.55, Double.parseDouble(it[3]), 0.02);
			assertEquals(103.55, Double.parseDouble(it[5]), 0.02);
			assertEquals(1715495281.5, Double.parseDouble(it[9]), 0.3);
		} finally {
			out.delete();
		}
	}

	@Test
	public void locationBeamPrintsItsBeamCountAndTime() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			LocationBeam.main(null);
		} finally {
			System.setOut(old);
		}
		assertTrue(b.toString(), b.toString().matches("build 30 beams times\\(ms\\): \\d+\\s*"));
	}
}
