/*
 * Builds exact three-component synthetics for three stations from a known double couple, using
 * eight artificial pulses as Green's functions and rotating them with the azimuthal weights in
 * zrt. autocalTdmtInv must recover the tensor, a variance reduction of 100, a pure double couple,
 * the Mw and one nodal plane. Removing stations' Green's functions must shrink the station count,
 * and removing all of them must give null.
 */
package cn.org.ralrivel.seis.tdmt_inv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.Location;
import cn.org.ralrivel.seis.evtformat.TimeSeries;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The inversion's rules on exact synthetics. */
public class TdmtInvTest {

	/** Aki and Richards: Mxx, Myy, Mzz, Mxy, Mxz, Myz of a double couple (x north, y east, z down). */
	public static double[] mt(double m0, double strike, double dip, double rake) {
		double f = Math.toRadians(strike), d = Math.toRadians(dip), l = Math.toRadians(rake);
		return new double[] { -m0 * (Math.sin(d) * Math.cos(l) * Math.sin(2 * f) + Math.sin(2 * d) * Math.sin(l) * Math.pow(Math.sin(f), 2)),
				m0 * (Math.sin(d) * Math.cos(l) * Math.sin(2 * f) - Math.sin(2 * d) * Math.sin(l) * Math.pow(Math.cos(f), 2)),
				m0 * Math.sin(2 * d) * Math.sin(l),
				m0 * (Math.sin(d) * Math.cos(l) * Math.cos(2 * f) + 0.5 * Math.sin(2 * d) * Math.sin(l) * Math.sin(2 * f)),
				-m0 * (Math.cos(d) * Math.cos(l) * Math.cos(f) + Math.cos(2 * d) * Math.sin(l) * Math.sin(f)),
				-m0 * (Math.cos(d) * Math.cos(l) * Math.sin(f) - Math.cos(2 * d) * Math.sin(l) * Math.cos(f)) };
	}

	/** Z, R, T at azimuth az (degrees) of the tensor m from the eight functions g (ZSS..TDS). */
	public static double[][] zrt(double[] m, double[][] g, double az) {
		// Sin and cos of the azimuth and of twice the azimuth weight the radiation patterns.
		double a = Math.toRadians(az), c2 = Math.cos(2 * a), s2 = Math.sin(2 * a);
		double[][] u = new double[3][g[0].length];
		for (int k = 0; k < u[0].length; k++) {
			// c 0 builds Z from functions 0-2 and c 1 builds R from functions 3-5; T uses
			// functions 6 and 7.
			for (int c = 0; c < 2; c++)
				u[c][k] = m[0] * (g[3 * c][k] / 2 * c2 - g[3 * c + 2][k] / 6) + m[1] * (-g[3 * c][k] / 2 * c2 - g[3 * c + 2][k] / 6)
						+ m[2] * g[3 * c + 2][k] / 3 + m[3] * g[3 * c][k] * s2 + m[4] * g[3 * c + 1][k] * Math.cos(a)
						+ m[5] * g[3 * c + 1][k] * Math.sin(a);
			u[2][k] = (m[0] - m[1]) * g[6][k] / 2 * s2 - m[3] * g[6][k] * c2 + m[4] * g[7][k] * Math.sin(a)
					- m[5] * g[7][k] * Math.cos(a);
		}
		return u;
	}

	/** Eight distinct pulses for a station at dist km, 200 samples at 2 Hz, per N m. */
	public static double[][] gf(double dist) {
		double[][] g = new double[8][200];
		for (int j = 0; j < 8; j++)
			for (int k = 0; k < 200; k++) {
				// Each pulse is delayed by dist/6 s and a further 3(j%3) + j/3 s, and widens with
				// j, so the eight pulses differ; the amplitude falls off as 1/dist.
				double t = k / 2.0 - dist / 6 - 3 * (j % 3) - (j / 3);
				g[j][k] = 1e-16 / dist * Math.exp(-t * t / (8 + j)) * Math.sin(0.4 * t + j);
			}
		return g;
	}

	static TimeSeries ts(String sta, String chan, double lat, double[] x) {
		TimeSeries t = new TimeSeries(new ChannelLocator("XX", sta, "", chan), 2);
		// Each station lies at longitude 0.3 × latitude, the point the distance and azimuth are
		// computed for.
		t.location = new Location(lat, 0.3 * lat, 0);
		t.data = x;
		return t;
	}

	@Test
	public void exactSyntheticsGiveBackTheTensorAndTooFewStationsNone() {
		SourceParam src = new SourceParam();
		src.setOriginTime(new Date(0));
		double[] m = mt(3e16, 30, 60, -70);
		List<TimeSeries> obs = new ArrayList<TimeSeries>(), gfs = new ArrayList<TimeSeries>();
		for (int i = 1; i <= 3; i++) {
			// Latitudes are 0.2, -0.6 and 0.6, spreading the stations in azimuth.
			double lat = (i == 2 ? -0.3 : 0.2) * i;
			TimeSeries z = ts("S" + i, "BHZ", lat, null);
			double az = cn.org.ralrivel.convert.SphereUtil.deltai(0, 0, lat, 0.3 * lat).az1;
			double dist = cn.org.ralrivel.convert.SphereUtil.deltai(0, 0, lat, 0.3 * lat).delta * 111.19;
			double[][] g = gf(dist), u = zrt(m, g, az);
			z.data = u[0];
			obs.add(z);
			obs.add(ts("S" + i, "BHR", lat, u[1]));
			obs.add(ts("S" + i, "BHT", lat, u[2]));
			for (int j = 0; j < 8; j++)
				gfs.add(ts("S" + i, PreproccessEvtData.GF[j], lat, g[j]));
		}
		EvtData sta = new EvtData(), gf = new EvtData();
		sta.setTimeSeries(obs);
		gf.setTimeSeries(gfs);
		tdmt_inv t = tdmt_inv.autocalTdmtInv(sta, gf, src, null);
		assertEquals(3, t.nsta);
		// Exact data must fit perfectly, so VR is 100.
		assertEquals(100, t.VR[0], 1e-6);
		for (int i = 0; i < 6; i++)
			assertEquals("m" + i, m[i], t.mt[i], 1e-6 * 3e16);
		assertEquals(3e16, t.m0, 1e8);
		assertEquals(100, t.pdc, 1e-4);
		// Mw = 2/3 (log10 M0 - 9.1), with log10 3e16 ≈ 16.48, which gives about 4.92.
		assertEquals(2.0 / 3 * (Math.log10(3e16) - 9.1), t.M[1], 1e-9);
		// Either nodal plane may come first, so the one with strike 30 is picked before comparing.
		int p = Math.abs(t.strike[0] - 30) < 1e-3 ? 0 : 1;
		assertEquals(30, t.strike[p], 1e-3);
		assertEquals(60, t.dip[p], 1e-3);
		assertEquals(-70, t.rake[p], 1e-3);
		assertEquals(0, t.shift[1], 0);

		// a station without Green's functions is left out; with none left there is no solution
		gf.setTimeSeries(gfs.subList(0, 8));
		assertEquals(1, tdmt_inv.autocalTdmtInv(sta, gf, src, null).nsta);
		gf.setTimeSeries(new ArrayList<TimeSeries>());
		assertNull(tdmt_inv.autocalTdmtInv(sta, gf, src, null));
	}
}
