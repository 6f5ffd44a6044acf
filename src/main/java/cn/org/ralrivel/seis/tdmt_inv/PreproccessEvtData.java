package cn.org.ralrivel.seis.tdmt_inv;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.Location;
import cn.org.ralrivel.seis.evtformat.TimeSeries;
import cn.org.ralrivel.signal.FFTFilter;
import cn.org.ralrivel.signal.Numeric;
import cn.org.ralrivel.signal.cfft99.PrepFFT;

import com.nr.Complex;

import edu.sc.seis.seisFile.sac.SacHeader;
import edu.sc.seis.seisFile.sac.SacTimeSeries;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import JSci.maths.LinearMath;

import org.apache.log4j.Logger;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Station data and Green's functions made ready for tdmt_inv: both become traces of ground
 * displacement (m) or velocity (m/s), band-passed (zero phase, 4 poles each side), sampled at the
 * same rate from the origin time. Station channels NET.STA.LOC.??Z/N/E become ??Z/R/T (R away from
 * the source, T 90 degrees clockwise from R, Z up). The Green's-function file is NetCDF: dimensions
 * depth, distance, time; variables depth(depth) in km, distance(distance) in km and the eight
 * functions ZSS ZDS ZDD RSS RDS RDD TSS TDS (depth, distance, time): ground displacement in m for a
 * moment of 1 N m from the origin time on, sampled every dt seconds (global attribute dt).
 */
public class PreproccessEvtData {
	static Logger logger = Logger.getLogger(PreproccessEvtData.class);

	public static final String[] GF = { "ZSS", "ZDS", "ZDD", "RSS", "RDS", "RDD", "TSS", "TDS" };

	/** writes each processed trace as a SAC file under sac/ */
	public static boolean saveSAC = false;

	private PreproccessEvtData() {
	}

	/**
	 * Replaces the channels of evt by the Z, R, T traces of each station with Z, N and E channels
	 * and a known location: gaps filled, trend of the given polynomial degree removed, response
	 * removed (rmResp and poles given: deconvolved, else divided by the gain), integrated to
	 * displacement (idv 0), band-passed, resampled from the origin time for np seconds (np < 0:
	 * to the end) and, with rotate, turned from N, E to R, T.
	 */
	public static void preproccessStaData(EvtData evt, SourceParam src, int degree, double fLow, double fHigh,
			int resample, int np, boolean rotate, boolean rmResp, int idv) {
		List<TimeSeries> out = new ArrayList<TimeSeries>();
		for (String ns : evt.getAllNetStation()) {
			String[] s = ns.split("/");
			int[] zne = new int[3];
			for (int k = 0; k < 3; k++)
				zne[k] = find(evt, s[0], s[1], "ZNE".charAt(k));
			if (zne[0] < 0 || zne[1] < 0 || zne[2] < 0) {
				logger.info(ns + " has no Z, N and E channels, left out");
				continue;
			}
			Location l = evt.getStationLocation(zne[0]);
			if (Double.isNaN(l.getLatitude())) {
				logger.info(ns + " has no location, left out");
				continue;
			}
			TimeSeries[] t = new TimeSeries[3];
			for (int k = 0; k < 3; k++) {
				TimeSeries in = evt.getTimeSeries(zne[k]);
				double[] x = filter(in.data, in.sampleRate, degree, fLow, fHigh, rmResp ? in : null, idv == 0 ? -1 : 0);
				for (int i = 0; i < x.length; i++)
					x[i] *= 1e-6 / in.calib;
				t[k] = resampled(in, x, src, resample, np);
			}
			int n = Math.min(t[0].data.length, Math.min(t[1].data.length, t[2].data.length));
			if (rotate) {
				double az = Math.toRadians(SphereUtil.deltai(src.getLat(), src.getLon(), l.getLatitude(),
						l.getLongtitude()).az1);
				double[] r = new double[n], tr = new double[n];
				for (int i = 0; i < n; i++) {
					r[i] = t[1].data[i] * Math.cos(az) + t[2].data[i] * Math.sin(az);
					tr[i] = -t[1].data[i] * Math.sin(az) + t[2].data[i] * Math.cos(az);
				}
				t[1].data = r;
				t[2].data = tr;
				t[1].cl = rename(t[1].cl, 'R');
				t[2].cl = rename(t[2].cl, 'T');
			}
			for (TimeSeries x : t) {
				out.add(x);
				save(src.getEventId(), x);
			}
		}
		evt.setTimeSeries(out);
	}

	/**
	 * The eight Green's functions of each station of the processed staEvt, for the depth of the
	 * file nearest src.getDepth() and the distance nearest the station's (stations farther than half
	 * the distance spacing, at least 1 km, from any are left out), processed as the station data
	 * (velocity: differentiated) and cut to np seconds. Channels NET.STA.LOC.ZSS and so on. degree
	 * and rotate are for station data: the functions have no trend and come as Z, R, T.
	 */
	public static EvtData preproccessGFData(EvtData staEvt, SourceParam src, int degree, double fLow, double fHigh,
			int resample, int np, boolean rotate, String gfFile, int idv) throws IOException, InvalidRangeException {
		EvtData gf = new EvtData();
		List<TimeSeries> out = new ArrayList<TimeSeries>();
		NetcdfFile nc = NetcdfFile.open(gfFile);
		try {
			double dt = nc.findGlobalAttribute("dt").getNumericValue().doubleValue();
			double[] depths = (double[]) nc.findVariable("depth").read().get1DJavaArray(double.class);
			double[] dists = (double[]) nc.findVariable("distance").read().get1DJavaArray(double.class);
			int id = nearest(depths, src.getDepth());
			double tol = Math.max(1, dists.length > 1 ? (dists[dists.length - 1] - dists[0]) / (dists.length - 1) / 2 : 0);
			for (String ns : staEvt.getAllNetStation()) {
				String[] s = ns.split("/");
				int z = find(staEvt, s[0], s[1], 'Z');
				if (z < 0)
					continue;
				Location l = staEvt.getStationLocation(z);
				double dist = SphereUtil.deltai(src.getLat(), src.getLon(), l.getLatitude(), l.getLongtitude()).delta
						* 111.19;
				int ir = nearest(dists, dist);
				if (Math.abs(dists[ir] - dist) > tol) {
					logger.info(String.format("%s at %.1f km: no Green's functions, left out", ns, dist));
					continue;
				}
				ChannelLocator cl = staEvt.getChannelLocator(z);
				for (String g : GF) {
					Variable v = nc.findVariable(g);
					int nt = v.getShape()[2];
					double[] x = (double[]) v.read(new int[] { id, ir, 0 }, new int[] { 1, 1, nt })
							.get1DJavaArray(double.class);
					TimeSeries in = new TimeSeries(new ChannelLocator(cl.getNetCode(), cl.getStationCode(),
							cl.getLocID(), g), 1 / dt);
					in.location = l;
					in.start = src.getOriginTime().getTime() / 1000.0;
					x = filter(x, in.sampleRate, -1, fLow, fHigh, null, idv == 0 ? 0 : 1);
					TimeSeries t = resampled(in, x, src, resample, np);
					out.add(t);
					save(String.format("%s.%.0fkm", src.getEventId(), src.getDepth()), t);
				}
			}
		} finally {
			nc.close();
		}
		gf.setTimeSeries(out);
		return gf;
	}

	/** Writes the result to the result log (logger inversionResult). */
	public static void write2LogFile(String eventId, tdmt_inv t) {
		Logger.getLogger("inversionResult").info(eventId + "\n" + t.toLogFullString());
	}

	/** Stores the result through svs; con is not used (the caller has none). */
	public static void write2DB(Connection con, tdmt_inv t, SeedVolumeService svs) {
		if (svs == null) {
			logger.warn("no database service, " + t.eventId + " not stored");
			return;
		}
		svs.writeMomentTensor(t.eventId, t.getDepth(), t.mt, t.M[1], t.pdc,
				new double[] { t.strike[0], t.dip[0], t.rake[0], t.strike[1], t.dip[1], t.rake[1] }, t.VR[0], t.nsta);
	}

	/** The channel of the station whose code ends with c, or -1. */
	static int find(EvtData e, String net, String sta, char c) {
		for (int ch : e.getChanOrder(net, sta)) {
			String code = e.getChannelCode(ch);
			if (code.charAt(code.length() - 1) == c && e.getSampData(ch) != null)
				return ch;
		}
		return -1;
	}

	private static ChannelLocator rename(ChannelLocator cl, char c) {
		String ch = cl.getChanCode();
		return new ChannelLocator(cl.getNetCode(), cl.getStationCode(), cl.getLocID(), ch.substring(0, ch.length() - 1) + c);
	}

	private static int nearest(double[] a, double v) {
		int k = 0;
		for (int i = 1; i < a.length; i++) {
			if (Math.abs(a[i] - v) < Math.abs(a[k] - v))
				k = i;
		}
		return k;
	}

	/**
	 * Gaps filled, polynomial trend removed, the last 5 % tapered (the start is the origin time or
	 * before it), then in the frequency domain: band-pass,
	 * division by the velocity response of resp (its poles and zeros are from displacement, as in a
	 * SAC pole-zero file; unless null; water level 1 %) and pow times d/dt (-1: integral).
	 */
	private static double[] filter(double[] data, double sr, int degree, double fLow, double fHigh, TimeSeries resp,
			int pow) {
		int n = data.length;
		double[] x = data.clone();
		Numeric.linearFillGaps(x);
		if (degree >= 0) {
			double[][] xy = new double[2][n];
			for (int i = 0; i < n; i++) {
				xy[0][i] = 2.0 * i / n - 1;
				xy[1][i] = x[i];
			}
			JSci.maths.polynomials.RealPolynomial p = LinearMath.leastSquaresFit(degree, xy);
			for (int i = 0; i < n; i++)
				x[i] -= p.map(xy[0][i]);
		}
		for (int i = 0, m = n / 20; i < m; i++)
			x[n - 1 - i] *= 0.5 * (1 - Math.cos(Math.PI * i / m));
		PrepFFT.FACT[] pf = new PrepFFT.FACT[1];
		int nfft = PrepFFT.prepFFT(2 * n, pf);
		double[] d = new double[2 * nfft];
		System.arraycopy(x, 0, d, 0, n);
		pf[0].fft(d, 0, nfft, false);
		boolean rm = resp != null && resp.poles.length > 0;
		for (int k = 0; k <= nfft / 2; k++) {
			double f = k * sr / nfft;
			Complex h = new Complex(f == 0 ? 0 : 1 / Math.sqrt((1 + Math.pow(fLow / f, 8)) * (1 + Math.pow(f / fHigh, 8))), 0);
			if (rm && f > 0) {
				Complex r = FFTFilter.response(resp.zeros, resp.poles, resp.a0, f).div(new Complex(0, f / resp.calper));
				h = h.div(r.abs() < 0.01 ? r.mul(new Complex(0.01 / r.abs(), 0)) : r);
			}
			for (int p = 0; p < Math.abs(pow); p++)
				h = pow > 0 ? h.mul(new Complex(0, 2 * Math.PI * f)) : f == 0 ? h : h.div(new Complex(0, 2 * Math.PI * f));
			Complex y = new Complex(d[k], d[nfft + k]).mul(h);
			d[k] = y.re();
			d[nfft + k] = y.im();
			if (k > 0 && k < nfft / 2) {
				d[nfft - k] = y.re();
				d[2 * nfft - k] = -y.im();
			}
		}
		pf[0].fft(d, 0, nfft, true);
		System.arraycopy(d, 0, x, 0, n);
		return x;
	}

	/**
	 * x (from in.start at in.sampleRate) at rate Hz from the origin time, for np seconds (np < 0:
	 * to its end), linearly interpolated; zero before its start.
	 */
	private static TimeSeries resampled(TimeSeries in, double[] x, SourceParam src, int rate, int np) {
		double t0 = src.getOriginTime().getTime() / 1000.0;
		int n = np > 0 ? np * rate : (int) Math.floor((in.start + (x.length - 1) / in.sampleRate - t0) * rate) + 1;
		double[] y = new double[Math.max(0, n)];
		for (int k = 0; k < y.length; k++) {
			double idx = (t0 + (double) k / rate - in.start) * in.sampleRate;
			int i = (int) Math.floor(idx);
			if (i >= x.length - 1) {
				y = java.util.Arrays.copyOf(y, k);
				break;
			}
			if (i >= 0)
				y[k] = x[i] + (x[i + 1] - x[i]) * (idx - i);
		}
		TimeSeries t = new TimeSeries(in.cl, rate);
		t.location = in.location;
		t.start = t0;
		t.data = y;
		t.phases = in.phases;
		return t;
	}

	private static void save(String name, TimeSeries t) {
		if (!saveSAC)
			return;
		SacHeader h = SacHeader.createEmptyEvenSampledTimeSeriesHeader();
		h.setNpts(t.data.length);
		h.setDelta((float) (1 / t.sampleRate));
		h.setB(0);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(Math.round(t.start * 1000));
		h.setNzyear(c.get(Calendar.YEAR));
		h.setNzjday(c.get(Calendar.DAY_OF_YEAR));
		h.setNzhour(c.get(Calendar.HOUR_OF_DAY));
		h.setNzmin(c.get(Calendar.MINUTE));
		h.setNzsec(c.get(Calendar.SECOND));
		h.setNzmsec(c.get(Calendar.MILLISECOND));
		h.setKstnm(t.cl.getStationCode());
		h.setKnetwk(t.cl.getNetCode());
		h.setKcmpnm(t.cl.getChanCode());
		float[] y = new float[t.data.length];
		for (int i = 0; i < y.length; i++)
			y[i] = (float) t.data[i];
		File dir = new File("sac");
		dir.mkdirs();
		try {
			new SacTimeSeries(h, y).write(new File(dir, name + "." + t.cl + ".sac"));
		} catch (IOException e) {
			logger.warn("SAC of " + t.cl + ": " + e.getMessage());
		}
	}
}
