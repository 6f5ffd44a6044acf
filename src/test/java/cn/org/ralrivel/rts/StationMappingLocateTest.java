/*
 * Locates ten stations whose codes the locator cannot take as they are, one code being used in two
 * networks, from exact iasp91 first-arrival times. Checks that LocSATWrapper finds the source and
 * returns each phase under its own network and station.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.convert.SphereUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauP_Time;

/** LocSATWrapper on stations whose codes don't fit the locator (mapped codes), with exact onsets. */
public class StationMappingLocateTest {

	@Test
	public void longCodesLocateWithinTheTimeErrorAutoLocationAccepts() throws Exception {
		double lat = 30.2, lon = 103.8, ot = 1.7e9;
		TauP_Time tt = new TauP_Time("iasp91");
		tt.setPhaseNames(new String[] { "Pg", "Pn", "P", "p" });
		tt.setSourceDepth(15);
		Hashtable<String, AutoLocStation> stations = new Hashtable<String, AutoLocStation>();
		List<RtsPhase> arrs = new ArrayList<RtsPhase>();
		for (int i = 0; i < 10; i++) {
			// the same long code in two networks
			AutoLocStation s = new AutoLocStation();
			s.setNet(i == 9 ? "YY" : "XX");
			s.setSta(i == 9 ? "LONGSTA8" : "LONGSTA" + i);
			// Stations lie 0.5 + 0.15·i degrees from the source at an angle of 2.4·i radians,
			// around it at differing distances.
			s.setLat(lat + (0.5 + 0.15 * i) * Math.cos(i * 2.4));
			s.setLon(lon + (0.5 + 0.15 * i) * Math.sin(i * 2.4));
			stations.put(s.getNet() + "/" + s.getSta(), s);
			// TauP takes the distance in degrees, and the earliest listed phase gives the onset.
			tt.calculate(SphereUtil.deltai(lat, lon, s.getLat(), s.getLon()).delta);
			double t = Double.MAX_VALUE;
			for (Arrival a : tt.getArrivals())
				t = Math.min(t, a.getTime());
			RtsPhase p = new RtsPhase();
			p.id = "p" + i;
			p.setNetCode(s.getNet());
			p.setStationCode(s.getSta());
			p.setPhaseName("P");
			// ot is in seconds, while phase times are in milliseconds.
			p.setPhaseTime(new Date((long) ((ot + t) * 1000)));
			arrs.add(p);
		}
		LocSATWrapper w = new LocSATWrapper();
		w.setVerbose(false);
		w.setStations(stations);
		Object[] o = w.locate(arrs, ot, 999, 999, 10, 1, null, 0, null);
		RtsOrigin org = (RtsOrigin) o[0];
		assertEquals(lat, org.lat, 0.02);
		assertEquals(lon, org.lon, 0.02);
		assertEquals(ot, org.originTime.getTime() / 1000.0, 0.2);
		assertTrue(org.confreg_timerr < 1.5);
		@SuppressWarnings("unchecked")
		List<RtsPhase> located = (List<RtsPhase>) o[1];
		assertEquals(10, located.size());
		for (RtsPhase p : located) {
			// The ids p0 to p9 tie each located phase to its input, which must keep its
			// net.station and have a residual under 0.1 s.
			RtsPhase in = arrs.get(Integer.parseInt(p.id.substring(1)));
			assertEquals(in.getNetCode() + "." + in.getStationCode(), p.getNetCode() + "." + p.getStationCode());
			assertEquals(0, p.getResi(), 0.1);
		}
	}
}
