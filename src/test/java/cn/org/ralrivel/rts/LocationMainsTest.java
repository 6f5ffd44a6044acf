package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** The mains that work on files, LocSATWrapper (TestCase/LocSATWrapper/*) and LocationBeam (cfg/beams.txt), and their classes. */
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

	@Test
	public void locationBeamNamesItsNminAndMaxDist() {
		assertTrue(new LocationBeam().toString().endsWith("nmin: 8 maxDist: 180.0"));
	}

	/** A beam at 0N 0E (diameter 1.5, maxDist 180 in its line) on online stations S0, S1, ... at lat, lon. */
	static LocationBeam beam(double... latLon) throws Exception {
		Hashtable<String, AutoLocStation> st = new Hashtable<String, AutoLocStation>();
		for (int i = 0; i < latLon.length; i += 2)
			st.put("XX/S" + i / 2, new AutoLocStation("XX", "S" + i / 2, latLon[i], latLon[i + 1], 0));
		File f = File.createTempFile("beams", ".txt");
		try {
			Files.writeString(f.toPath(), "  0.00   0.00  33.0  1.50 180.0 8\n");
			return LocationBeam.buildBeams(st, f).get(0);
		} finally {
			f.delete();
		}
	}

	/** Fewer than 51 online stations: the beam keeps the maxDist of its line. */
	@Test
	public void aSparseNetworkKeepsTheMaxDistOfTheBeamsFile() throws Exception {
		assertEquals(180, beam(20, 0, 0, 20, -20, 0).getMaxDist(), 0);
	}

	/**
	 * S0 due north of the beam, S1..S6 north-east, all at 5 degrees with onsets together; S7 due
	 * west, 40 s late: 90 degrees apart in azimuth, its onset is outside the window of S0.
	 */
	@Test
	public void aPickAQuarterRoundFromTheFedOneIsTimedByTheirAzimuths() throws Exception {
		LocationBeam b = beam(5, 0, 5 * Math.cos(0.17), 5 * Math.sin(0.17), 5 * Math.cos(0.35), 5 * Math.sin(0.35),
				5 * Math.cos(0.52), 5 * Math.sin(0.52), 5 * Math.cos(0.7), 5 * Math.sin(0.7), 5 * Math.cos(0.87),
				5 * Math.sin(0.87), 5 * Math.cos(1.05), 5 * Math.sin(1.05), 0, -5);
		for (int i = 1; i < 8; i++)
			b.feed(AutoLocTest.pick("S" + i, AutoLocTest.OT + (i == 7 ? 40000 : 0)), false);
		RtsOrigin o = b.feed(AutoLocTest.pick("S0", AutoLocTest.OT), false);
		assertEquals(7, o.pcks.size());
		for (RtsPick p : o.pcks)
			assertTrue(p.id, !p.id.contains("S7"));
	}

	/** The event of AutoLocTest located with its depth fixed at 30 km, started at 10 km. */
	@Test
	public void locSATWrapperHoldsTheFixedDepthItIsGiven() throws Exception {
		Hashtable<String, AutoLocStation> st = AutoLocTest.stations();
		LocSATWrapper w = new LocSATWrapper();
		w.setVerbose(false);
		w.setStations(st);
		Object[] o = w.locate(AutoLocation.toRtsPhase(AutoLocTest.picks(st, null, 0)), AutoLocTest.OT / 1000.0,
				AutoLocTest.LAT, AutoLocTest.LON, 10, 0, 30.0, 0, null);
		assertEquals(30, ((RtsOrigin) o[0]).depth, 0.01);
	}
}
