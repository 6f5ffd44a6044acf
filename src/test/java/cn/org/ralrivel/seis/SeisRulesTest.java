/*
 * Checks several seismology helpers against values worked out by hand. It covers the text form and
 * parsing of channel locators, ordering and searching phases by pick time, and magnitude formulas
 * together with the choice of preferred magnitude. It also covers region names of well-known
 * points and great-circle distance and azimuth. Each test builds its own objects; the only shared
 * value is the NaN constant.
 */
package cn.org.ralrivel.seis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.location.Magnitude;
import cn.org.ralrivel.seis.location.MagnitudeFactory;
import cn.org.ralrivel.seis.location.MagnitudeInf;
import cn.org.ralrivel.seis.location.MwTsuboi;
import cn.org.ralrivel.seis.regions.RegionsFE;
import cn.org.ralrivel.seis.regions.geotools.GeoRegionNetcdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SeisRulesTest {

	/**
	 * Marks the magnitude kinds left out of a getPreferredMag call.
	 */
	private static final double NAN = Double.NaN;

	@Test
	public void channelLocatorTextAndParse() {
		// A location code of spaces is expected to print as empty, giving two dots in a row, and
		// that text must parse back to an equal locator.
		ChannelLocator blank = new ChannelLocator("XX", "STA", "  ", "BHZ");
		assertEquals("XX.STA..BHZ", blank.toString());
		assertEquals(blank, ChannelLocator.parse("XX.STA..BHZ"));
		ChannelLocator cl = ChannelLocator.parse("XX.STA.00.BHN");
		assertEquals("00", cl.getLocID());
		assertEquals("BHN", cl.getChanCode());
		assertEquals("XX_STA_00_BHN", cl.toString("_"));
		// Three dot-separated fields must raise IllegalArgumentException; reaching the throw means
		// parse accepted them.
		try {
			ChannelLocator.parse("XX.STA.BHZ");
			throw new AssertionError("parsed three fields");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void phasesSortAndSearchByPhaseTime() {
		List<Phase> l = new ArrayList<Phase>();
		for (long t : new long[] { 3000, 1000, 2000 }) {
			Phase p = new Phase();
			p.setPhaseTime(new Date(t));
			p.setStationCode("S" + t);
			l.add(p);
		}
		// Phases compare by phase time, so insertion order 3000, 1000, 2000 sorts to 1000, 2000,
		// 3000.
		Collections.sort(l);
		assertEquals("S1000", l.get(0).getStationCode());
		assertEquals("S3000", l.get(2).getStationCode());
		Phase key = new Phase();
		key.setPhaseTime(new Date(2000));
		// binarySearch relies on the same ordering: 2000 ms is found at index 1, and 2500 ms falls
		// before index 2, so the result is -(2) - 1 = -3.
		assertEquals(1, Collections.binarySearch(l, key));
		key.setPhaseTime(new Date(2500));
		assertEquals(-3, Collections.binarySearch(l, key));
	}

	@Test
	public void magnitudesOfKnownAmplitudes() {
		MagnitudeInf mi = MagnitudeFactory.newMagnitude();
		// 1 mm on a Wood-Anderson (magnification 2080) at 100 km is ML 3
		assertEquals(3.0, mi.getML(1000 / 2080.0, 100, "XX.STA"), 0.005);
		// At 1500 km this ML call is expected to give NaN instead of a number.
		assertTrue(Double.isNaN(mi.getML(1, 1500, "XX.STA")));
		// The velocity form given 2π is expected to equal the displacement form with amplitude 1
		// and period 1, as a velocity of 2πA/T matches displacement A when T is 1.
		assertEquals(6.4, Magnitude.compute_mb(1, 1, 50, 10), 1e-9);
		assertEquals(6.4, Magnitude.compute_gfz_mb_fromVelocity(2 * Math.PI, 50, 10), 1e-9);
		// With the third argument at 10 instead of 50, the GFZ mb must come out NaN.
		assertTrue(Double.isNaN(Magnitude.compute_gfz_mb(1, 1, 10, 10)));
		assertEquals(5.21, Magnitude.compute_Mw_from_mB(6.0), 1e-9);

		// 10 um/s for 10 s, then -10 um/s for 10 s: the displacement integral peaks at 1000 um s
		int sr = 20, pre = 100;
		double[] v = new double[pre + 30 * sr];
		for (int i = 0; i < 20 * sr; i++)
			v[pre + i] = 5 + (i < 10 * sr ? 20 : -20); // gain 2 counts per um/s, offset 5 counts
		for (int i = 0; i < pre; i++)
			v[i] = 5;
		// The displacement is a triangle rising to 100 um at 10 s and back to 0 at 20 s, so its
		// integral is 0.5 × 20 s × 100 um = 1000 um s; the tolerance of 10 allows for sampling.
		double amp = MwTsuboi.computeAmp(v, sr, 2.0, pre, 50, 0);
		assertEquals(1000, amp, 10);
		// M0 = 4 pi 3400 7900^3 (50 * 111.19 km) 1e-3 m s / 0.52 = 2.252e20 N m
		assertEquals((Math.log10(2.2522e20) - 9.1) / 1.5, MwTsuboi.computeMwp(1000, 50), 0.001);

		// With ML 4.2 and the fourth value at 6.0, only the last argument changes between this
		// call and the next, switching the choice from ML to Ms.
		assertEquals("ML", mi.getPreferredMag(4.2, NAN, NAN, 6.0, NAN, NAN, 100).type);
		assertEquals("Ms", mi.getPreferredMag(4.2, NAN, NAN, 6.0, NAN, NAN, 10).type);
		// When ML is the only value given, it is returned unchanged.
		assertEquals(4.2, mi.getPreferredMag(4.2, NAN, NAN, NAN, NAN, NAN, 10).value, 0);
	}

	@Test
	public void regionsOfKnownPoints() {
		// Each known point must map to exactly this name.
		assertEquals("Sichuan, China", RegionsFE.getFeGeoRegionName(30.66, 104.07));
		assertEquals("Near coast of Japan", RegionsFE.getRegionName(38.0, 143.0));
		int n = RegionsFE.getFeGeoRegionNum(38.0, 143.0);
		// The offshore point's region number is expected to be exactly 1000 above that of the
		// point at 35.7, 139.7.
		assertEquals(RegionsFE.getFeGeoRegionNum(35.7, 139.7) + 1000, n);
		assertEquals("Beijing, China", GeoRegionNetcdf.getPointName(39.9, 116.4));
		// The float overload must give the same lookup as the double one.
		assertEquals("Taiwan", GeoRegionNetcdf.getPointName(23.5f, 121.0f));
		assertEquals("United Kingdom", GeoRegionNetcdf.getPointName(51.5, -0.1));
	}

	@Test
	public void distanceAndAzimuthOnKnownPairs() {
		// Along the equator from longitude 0 to 90 the distance is 90 degrees, the forward azimuth
		// points east (90) and the back azimuth points west (270).
		SphereUtil.DELTAI d = SphereUtil.deltai(0, 0, 0, 90);
		assertEquals(90, d.delta, 1e-9);
		assertEquals(90, d.az1, 1e-9);
		assertEquals(270, d.az2, 1e-9);
		// Two points on the same meridian, the second farther north, give a forward azimuth of 0.
		assertEquals(0, SphereUtil.deltai(10, 20, 60, 20).az1, 1e-9);
		// One degree of longitude at the equator is about 111.19 km.
		assertEquals(111.19, SphereUtil.utmcal(0, 0, 0, 1), 0.01);
	}
}
