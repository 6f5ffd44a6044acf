package cn.org.ralrivel.seis.location.locsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.util.PropsUtil;
import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauP_Time;

/** Drives LocSAT through its structs as LocSATWrapper fills them, on exact iasp91 first-P times. */
public class LocSATTest {

	/**
	 * The true hypocentre, with depth in km and origin time in epoch seconds.
	 */
	static final double LAT = 30.2, LON = 103.8, DEPTH = 15, OT = 1.7e9;

	/**
	 * Fixed capacity of 2500; each test fills only the first n entries.
	 */
	LocSAT.Site[] sites = new LocSAT.Site[2500];
	LocSAT.Arrival[] arrival;
	LocSAT.Assoc[] assoc;
	LocSAT.Origin origin = new LocSAT.Origin();
	LocSAT.Origerr origerr = new LocSAT.Origerr();
	LocSAT.Locator_params params = new LocSAT.Locator_params();

	/** n stations 0.5 to 2 degrees around the event; the picks in time order, pick k late by error[k]. */
	void event(int n, double... error) throws Exception {
		TauP_Time tt = new TauP_Time("iasp91");
		tt.setPhaseNames(new String[] { "Pg", "Pn", "P", "p" });
		tt.setSourceDepth(DEPTH);
		arrival = new LocSAT.Arrival[n];
		assoc = new LocSAT.Assoc[n];
		for (int i = 0; i < n; i++) {
			LocSAT.Site s = sites[i] = new LocSAT.Site();
			s.sta = "S" + i;
			// Station i sits 0.5 + 0.15i degrees from the epicentre at angle 2.4i radians, so ten
			// stations spread from 0.5 to 1.85 degrees at scattered azimuths.
			s.lat = (float) (LAT + (0.5 + 0.15 * i) * Math.cos(i * 2.4));
			s.lon = (float) (LON + (0.5 + 0.15 * i) * Math.sin(i * 2.4));
			tt.calculate(SphereUtil.deltai(LAT, LON, s.lat, s.lon).delta);
			// The first arrival is the earliest of the four TauP phases, yet every pick is
			// labelled P.
			double t = Double.MAX_VALUE;
			for (Arrival a : tt.getArrivals())
				t = Math.min(t, a.getTime());
			LocSAT.Arrival ar = arrival[i] = new LocSAT.Arrival();
			ar.time = OT + t + (i < error.length ? error[i] : 0);
			ar.azimuth = -1;
			ar.slow = -1;
			ar.deltim = 1;
			ar.arid = i;
			ar.sta = s.sta;
			assoc[i] = new LocSAT.Assoc();
			// "d" makes the time a defining datum.
			assoc[i].timedef = "d";
			assoc[i].arid = i;
			assoc[i].sta = s.sta;
			assoc[i].phase = "P";
		}
		params.prefix = new File(PropsUtil.JOPENS_HOME, "lib/locsat/tables/tab").getAbsolutePath();
		params.use_location = false;
		params.conf_level = .90f;
		params.damp = -1;
		params.est_std_error = 2.4f;
		params.num_dof = 8;
		params.max_iterations = 40;
		params.lat_init = 999;
		params.depth_init = 10;
		params.fixing_depth = 10;
		// These error fields are preset to -1 so that a test can see whether the locator wrote
		// them.
		origerr.szz = origerr.stt = origerr.smajax = -1;
	}

	int locate(int n) {
		// A return value of 0 is taken as success throughout these tests.
		return new LocSAT().locate_event(null, sites, n, arrival, assoc, origin, origerr, params,
				new LocSAT.Locator_errors[n], n);
	}

	void assertAtTruth(double depth) {
		assertEquals(LAT, origin.lat, 0.01);
		assertEquals(LON, origin.lon, 0.01);
		assertEquals(depth, origin.depth, 1);
		assertEquals(OT, origin.time, 0.1);
	}

	@Test
	public void recoversAKnownHypocentreFromExactTimes() throws Exception {
		event(10);
		assertEquals(0, locate(10));
		assertAtTruth(DEPTH);
		// With exact times every residual must be within 0.05 s.
		for (LocSAT.Assoc a : assoc)
			assertEquals(0, a.timeres, 0.05);
		assertEquals(SphereUtil.deltai(LAT, LON, sites[3].lat, sites[3].lon).delta, assoc[3].delta, 0.01);
		// The spiral layout should leave an azimuthal gap between 0 and 90 degrees.
		assertTrue(origin.igap > 0 && origin.igap < 90);
		assertTrue(origerr.szz > 0 && origerr.stt > 0 && origerr.smajax >= origerr.sminax && origerr.sminax > 0);
	}

	@Test
	public void aBadPickShowsTheLargestResidualAndNonDefiningIsLeftOut() throws Exception {
		// The fourth pick is made 8 s late.
		event(10, 0, 0, 0, 8);
		assertEquals(0, locate(10));
		for (int i = 0; i < 10; i++)
			if (i != 3)
				assertTrue(Math.abs(assoc[i].timeres) < Math.abs(assoc[3].timeres));
		assertTrue(assoc[3].timeres > 4);

		// Making the bad pick non-defining must restore the true solution; its residual must then
		// show the full 8 s and its importance must be 0.
		assoc[3].timedef = "n";
		assertEquals(0, locate(10));
		assertAtTruth(DEPTH);
		assertEquals(8, assoc[3].timeres, 0.1);
		assertEquals(0, assoc[3].timeImp, 0);
	}

	@Test
	public void tooFewDataAreRefusedAndAFixedDepthIsHeld() throws Exception {
		// Three stations with free depth must be refused; with depth fixed at the true value the
		// same data must locate, and szz must stay at its preset -1.
		event(3);
		assertNotEquals(0, locate(3));
		params.fix_depth = true;
		params.fixing_depth = (float) DEPTH;
		assertEquals(0, locate(3));
		assertAtTruth(DEPTH);
		assertEquals(-1, origerr.szz, 0);
		// Making one of the three picks non-defining must leave too few data again.
		assoc[0].timedef = "n";
		assertNotEquals(0, locate(3));
	}

	@Test
	public void azimuthAndSlownessLocateFromOneStation() throws Exception {
		// A single distant station locates from its time, its back azimuth (d.az2) and its ray
		// parameter in s/deg, with depth fixed and a starting point of 40, 90.
		event(1);
		TauP_Time tt = new TauP_Time("iasp91");
		tt.setPhaseNames(new String[] { "P" });
		tt.setSourceDepth(DEPTH);
		sites[0].lat = 60;
		sites[0].lon = 80;
		SphereUtil.DELTAI d = SphereUtil.deltai(LAT, LON, 60, 80);
		tt.calculate(d.delta);
		arrival[0].time = OT + tt.getArrivals().get(0).getTime();
		arrival[0].azimuth = (float) d.az2;
		arrival[0].delaz = 2;
		arrival[0].slow = (float) tt.getArrivals().get(0).getRayParamDeg();
		arrival[0].delslo = 0.2f;
		assoc[0].azdef = assoc[0].slodef = "d";
		params.fix_depth = true;
		params.fixing_depth = (float) DEPTH;
		params.use_location = true;
		params.lat_init = 40;
		params.lon_init = 90;
		assertEquals(0, locate(1));
		assertAtTruth(DEPTH);
	}
}
