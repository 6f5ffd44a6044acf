package cn.org.ralrivel.rts.murdock;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class DetectorDriverTest {
	/** 100 Hz noise (sd 30) with a 4 Hz decaying burst of the given amplitude from burstSec on (none if < 0) */
	static int[] trace(int seconds, double burstSec, double amp, double decay) {
		Random r = new Random(7);
		int[] w = new int[seconds * 100];
		for(int i=0; i<w.length; i++) {
			double t = i / 100., v = r.nextGaussian() * 30;
			if(burstSec >= 0 && t >= burstSec)
				v += amp * Math.exp(-(t - burstSec) / decay) * Math.sin(2 * Math.PI * 4 * (t - burstSec));
			w[i] = (int) v;
		}
		return w;
	}

	/** as TestDriver joins them */
	static List<OnSet> detect(int[] w) {
		DetectorDriver di = new DetectorDriver();
		di.setallparams(20, 40, 400, 24, 16, 8, 13, 4, 500, 1014, 16);
		di.create(18, 1, "SP", new FfirSP40());
		List<OnSet> all = new ArrayList<OnSet>();
		int[] samps = new int[100];
		for(int r=0; r<w.length/100; r++) {
			System.arraycopy(w, r*100, samps, 0, 100);
			all.addAll(di.feed(r, samps, 100.));
		}
		return all;
	}

	@Test
	public void testDriverReportsTheBurst() throws Exception {
		File f = new File("/tmp/GD_DGD_BHZ_2.txt");
		File keep = new File(f.getPath() + ".keep");
		if(f.exists())
			Files.move(f.toPath(), keep.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			try (PrintWriter pw = new PrintWriter(f)) {
				for(int v : trace(120, 60, 2000, 0.8))
					pw.println(v);
			}
			System.setOut(new PrintStream(buf));
			TestDriver.main(new String[0]);
		} finally {
			System.setOut(out);
			f.delete();
			if(keep.exists())
				Files.move(keep.toPath(), f.toPath());
		}
		String[] lines = buf.toString().trim().split("\n");
		assertEquals(buf.toString(), 1, lines.length);
		double onset = Double.parseDouble(lines[0].replaceAll("^onset=([^,]+),.*", "$1"));
		assertEquals(60, onset, 0.1);
	}

	@Test
	public void onsetRule() {
		assertTrue(detect(trace(120, -1, 0, 1)).isEmpty());

		int[] w = trace(60, 40.5, -300, 1);
		List<OnSet> on = detect(w);
		assertEquals(1, on.size());
		assertEquals(40.5, on.get(0).onset, 0.1);
		assertEquals("m", on.get(0).polar);
		assertTrue(on.get(0).newOnset);

		// a burst longer than max-on is cut and picked up again, no longer as a new onset
		on = detect(trace(60, 30, 3000, 30));
		assertTrue(on.size() > 1);
		assertTrue(on.get(0).newOnset);
		assertFalse(on.get(1).newOnset);

		// bursts of over 1 s at 30 s and 80 s: the second comes after the quiet window, a new onset
		w = trace(120, 30, 3000, 1);
		System.arraycopy(trace(120, 80, 3000, 1), 6000, w, 6000, 6000);
		on = detect(w);
		assertEquals(2, on.size());
		assertEquals(80, on.get(1).onset, 0.1);
		assertTrue(on.get(1).newOnset);
	}
}
