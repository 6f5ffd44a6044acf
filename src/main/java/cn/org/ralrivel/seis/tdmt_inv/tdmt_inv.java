package cn.org.ralrivel.seis.tdmt_inv;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import JSci.maths.LinearMath;
import JSci.maths.MaximumIterationsExceededException;
import JSci.maths.matrices.DoubleSquareMatrix;
import JSci.maths.vectors.AbstractDoubleVector;
import JSci.maths.vectors.DoubleVector;

/**
 * Time-domain deviatoric moment-tensor inversion: least squares of the Z, R, T traces of the
 * stations against their eight Green's functions (see PreproccessEvtData), each station shifted in
 * time (up to MAX_SHIFT s) to fit best. Tensor in N m, x north, y east, z down.
 */
public class tdmt_inv implements Serializable {

	private static final long serialVersionUID = 1L;

	/** largest time shift of a station, s */
	static final double MAX_SHIFT = 2.0;

	public String eventId;
	public SourceParam src;
	public PARA para1;
	/** stations used */
	public int nsta;
	/** variance reduction in %: [0] all stations, [1 + i] station i */
	public double[] VR;
	/** [0] the magnitude of the event (the inversion's Mw until the caller sets it), [1] Mw of the inversion */
	public double[] M = new double[2];
	/** Mxx, Myy, Mzz, Mxy, Mxz, Myz, N m */
	public double[] mt = new double[6];
	/** scalar moment (N m), percent double couple and CLVD */
	public double m0, pdc, pclvd;
	/** the two nodal planes, degrees */
	public double[] strike = new double[2], dip = new double[2], rake = new double[2];
	/** per station: "NET/STA", distance (km), azimuth from the source, time shift (s) */
	public String[] stations;
	public double[] dist, az, shift;
	/** sample interval (s) of obs and syn: [3 * i + c] component c (Z, R, T) of station i */
	public double dt;
	public float[][] obs, syn;
	private double depth;

	public double getDepth() {
		return depth;
	}

	public void setDepth(double depth) {
		this.depth = depth;
	}

	/**
	 * Inverts the Z, R, T traces of sta (channels ending in Z, R, T) against the Green's functions
	 * of gf (channels ZSS ... TDS of the same stations); null when no station has both.
	 */
	public static tdmt_inv autocalTdmtInv(EvtData sta, EvtData gf, SourceParam src, PARA p) {
		List<double[][]> d = new ArrayList<double[][]>(), g = new ArrayList<double[][]>();
		List<String> names = new ArrayList<String>();
		List<double[]> geo = new ArrayList<double[]>();
		double rate = 0;
		for (String ns : sta.getAllNetStation()) {
			String[] s = ns.split("/");
			double[][] obs = new double[3][], gfs = new double[8][];
			int z = -1;
			for (int c = 0; c < 3; c++) {
				int ch = PreproccessEvtData.find(sta, s[0], s[1], "ZRT".charAt(c));
				if (ch >= 0) {
					obs[c] = sta.getSampData(ch);
					rate = sta.getSampleRate(ch);
					z = c == 0 ? ch : z;
				}
			}
			for (int ch : gf.getChanOrder(s[0], s[1])) {
				for (int k = 0; k < 8; k++) {
					if (gf.getChannelCode(ch).equals(PreproccessEvtData.GF[k]))
						gfs[k] = gf.getSampData(ch);
				}
			}
			if (z < 0 || java.util.Arrays.asList(obs).contains(null) || java.util.Arrays.asList(gfs).contains(null))
				continue;
			Location l = sta.getStationLocation(z);
			SphereUtil.DELTAI di = SphereUtil.deltai(src.getLat(), src.getLon(), l.getLatitude(), l.getLongtitude());
			d.add(obs);
			g.add(gfs);
			names.add(ns);
			geo.add(new double[] { di.delta * 111.19, di.az1 });
		}
		if (d.isEmpty())
			return null;

		int ns = d.size();
		double[][][][] a = new double[ns][][][];
		int[] shifts = new int[ns];
		for (int i = 0; i < ns; i++)
			a[i] = columns(g.get(i), Math.toRadians(geo.get(i)[1]));
		double[] x = solve(d, a, shifts);
		int maxShift = (int) Math.round(MAX_SHIFT * rate);
		for (int i = 0; i < ns; i++)
			shifts[i] = bestShift(d.get(i), synthetic(a[i], x), maxShift);
		x = solve(d, a, shifts);

		tdmt_inv t = new tdmt_inv();
		t.src = src;
		t.para1 = p;
		t.nsta = ns;
		t.dt = 1 / rate;
		t.VR = new double[ns + 1];
		t.stations = names.toArray(new String[0]);
		t.dist = new double[ns];
		t.az = new double[ns];
		t.shift = new double[ns];
		t.obs = new float[3 * ns][];
		t.syn = new float[3 * ns][];
		double res = 0, sum = 0;
		for (int i = 0; i < ns; i++) {
			double[][] syn = synthetic(a[i], x);
			double r = 0, s = 0;
			for (int c = 0; c < 3; c++) {
				t.obs[3 * i + c] = new float[syn[c].length];
				t.syn[3 * i + c] = new float[syn[c].length];
				for (int k = 0; k < syn[c].length; k++) {
					double o = sample(d.get(i)[c], k + shifts[i]);
					r += (o - syn[c][k]) * (o - syn[c][k]);
					s += o * o;
					t.obs[3 * i + c][k] = (float) o;
					t.syn[3 * i + c][k] = (float) syn[c][k];
				}
			}
			t.VR[i + 1] = s > 0 ? 100 * (1 - r / s) : 0;
			t.dist[i] = geo.get(i)[0];
			t.az[i] = geo.get(i)[1];
			t.shift[i] = shifts[i] / rate;
			res += r;
			sum += s;
		}
		t.VR[0] = sum > 0 ? 100 * (1 - res / sum) : 0;
		t.mt = new double[] { x[0], x[1], -x[0] - x[1], x[2], x[3], x[4] };
		t.decompose();
		return t;
	}

	/**
	 * Per component (Z, R, T) the columns of Mxx, Myy, Mxy, Mxz, Myz (Mzz = -Mxx - Myy) at azimuth
	 * phi (radians), over the shortest function.
	 */
	private static double[][][] columns(double[][] g, double phi) {
		int n = Integer.MAX_VALUE;
		for (double[] x : g)
			n = Math.min(n, x.length);
		double c2 = Math.cos(2 * phi), s2 = Math.sin(2 * phi), c1 = Math.cos(phi), s1 = Math.sin(phi);
		double[][][] a = new double[3][5][n];
		for (int k = 0; k < n; k++) {
			for (int c = 0; c < 2; c++) {
				double ss = g[3 * c][k], ds = g[3 * c + 1][k], dd = g[3 * c + 2][k];
				a[c][0][k] = ss / 2 * c2 - dd / 2;
				a[c][1][k] = -ss / 2 * c2 - dd / 2;
				a[c][2][k] = ss * s2;
				a[c][3][k] = ds * c1;
				a[c][4][k] = ds * s1;
			}
			double ss = g[6][k], ds = g[7][k];
			a[2][0][k] = ss / 2 * s2;
			a[2][1][k] = -ss / 2 * s2;
			a[2][2][k] = -ss * c2;
			a[2][3][k] = ds * s1;
			a[2][4][k] = -ds * c1;
		}
		return a;
	}

	private static double sample(double[] x, int k) {
		return k >= 0 && k < x.length ? x[k] : 0;
	}

	private static double[][] synthetic(double[][][] a, double[] x) {
		double[][] s = new double[3][a[0][0].length];
		for (int c = 0; c < 3; c++)
			for (int j = 0; j < 5; j++)
				for (int k = 0; k < s[c].length; k++)
					s[c][k] += a[c][j][k] * x[j];
		return s;
	}

	/** The shift (samples, |shift| <= max) of the observed traces that correlates best with syn. */
	private static int bestShift(double[][] obs, double[][] syn, int max) {
		int best = 0;
		double bc = Double.NEGATIVE_INFINITY;
		for (int sh = -max; sh <= max; sh++) {
			double c = 0;
			for (int k = 0; k < syn[0].length; k++)
				c += sample(obs[0], k + sh) * syn[0][k] + sample(obs[1], k + sh) * syn[1][k] + sample(obs[2], k + sh) * syn[2][k];
			if (c > bc) {
				bc = c;
				best = sh;
			}
		}
		return best;
	}

	/** Least squares of the shifted observed traces: Mxx, Myy, Mxy, Mxz, Myz. */
	private static double[] solve(List<double[][]> d, double[][][][] a, int[] shifts) {
		double[][] n = new double[5][5];
		double[] b = new double[5];
		for (int i = 0; i < a.length; i++)
			for (int c = 0; c < 3; c++)
				for (int k = 0; k < a[i][c][0].length; k++) {
					double o = sample(d.get(i)[c], k + shifts[i]);
					for (int p = 0; p < 5; p++) {
						b[p] += a[i][c][p][k] * o;
						for (int q = 0; q < 5; q++)
							n[p][q] += a[i][c][p][k] * a[i][c][q][k];
					}
				}
		double[] sc = new double[5];
		for (int p = 0; p < 5; p++)
			sc[p] = n[p][p] > 0 ? Math.sqrt(n[p][p]) : 1;
		for (int p = 0; p < 5; p++) {
			b[p] /= sc[p];
			for (int q = 0; q < 5; q++)
				n[p][q] /= sc[p] * sc[q];
		}
		AbstractDoubleVector y = LinearMath.solve(new DoubleSquareMatrix(n), new DoubleVector(b));
		double[] x = new double[5];
		for (int p = 0; p < 5; p++)
			x[p] = y.getComponent(p) / sc[p];
		return x;
	}

	/** Scalar moment, Mw, DC/CLVD split and nodal planes from the principal axes of mt. */
	private void decompose() {
		double[][] m = { { mt[0], mt[3], mt[4] }, { mt[3], mt[1], mt[5] }, { mt[4], mt[5], mt[2] } };
		double scale = 0;
		for (double[] r : m)
			for (double v : r)
				scale = Math.max(scale, Math.abs(v));
		if (scale == 0)
			return;
		for (double[] r : m)
			for (int j = 0; j < 3; j++)
				r[j] /= scale;
		AbstractDoubleVector[] vec = new AbstractDoubleVector[3];
		double[] e;
		try {
			e = LinearMath.eigenSolveSymmetric(new DoubleSquareMatrix(m), vec);
		} catch (MaximumIterationsExceededException ex) {
			return;
		}
		int t = 0, pa = 0, mid = 0;
		for (int i = 1; i < 3; i++) {
			t = e[i] > e[t] ? i : t;
			pa = e[i] < e[pa] ? i : pa;
		}
		mid = 3 - t - pa;
		m0 = (Math.abs(e[t]) + Math.abs(e[pa])) / 2 * scale;
		M[1] = M[0] = 2.0 / 3 * (Math.log10(m0) - 9.1);
		double eps = -e[mid] / Math.max(Math.abs(e[t]), Math.abs(e[pa]));
		pclvd = 200 * Math.abs(eps);
		pdc = 100 - pclvd;
		double[] tv = new double[3], pv = new double[3], a = new double[3], b = new double[3];
		for (int i = 0; i < 3; i++) {
			tv[i] = vec[t].getComponent(i);
			pv[i] = vec[pa].getComponent(i);
		}
		double nt = Math.sqrt(tv[0] * tv[0] + tv[1] * tv[1] + tv[2] * tv[2]), np = Math.sqrt(pv[0] * pv[0] + pv[1] * pv[1] + pv[2] * pv[2]);
		for (int i = 0; i < 3; i++) {
			a[i] = (tv[i] / nt + pv[i] / np) / Math.sqrt(2);
			b[i] = (tv[i] / nt - pv[i] / np) / Math.sqrt(2);
		}
		plane(0, a, b);
		plane(1, b, a);
	}

	/** Strike, dip, rake (Aki and Richards) of the plane with normal n and slip s. */
	private void plane(int i, double[] n, double[] s) {
		double sg = n[2] > 0 ? -1 : 1;
		double d = Math.acos(-sg * n[2]);
		double st = Math.atan2(-sg * n[0], sg * n[1]);
		double r = Math.atan2(-sg * s[2], sg * (s[0] * Math.cos(st) + s[1] * Math.sin(st)) * Math.sin(d));
		strike[i] = (Math.toDegrees(st) + 360) % 360;
		dip[i] = Math.toDegrees(d);
		rake[i] = Math.toDegrees(r);
	}

	/** The whole result, several lines. */
	public String toLogFullString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Depth=%.1f km, Stations=%d, VR=%.1f%%%n", depth, nsta, VR[0]));
		sb.append(String.format("Mxx=%.3e Myy=%.3e Mzz=%.3e Mxy=%.3e Mxz=%.3e Myz=%.3e N m%n", mt[0], mt[1], mt[2], mt[3],
				mt[4], mt[5]));
		sb.append(String.format("M0=%.3e N m, Mw=%.2f, M=%.1f, DC=%.0f%%, CLVD=%.0f%%%n", m0, M[1], M[0], pdc, pclvd));
		for (int i = 0; i < 2; i++)
			sb.append(String.format("Plane %d: strike=%.0f dip=%.0f rake=%.0f%n", i + 1, strike[i], dip[i], rake[i]));
		for (int i = 0; i < nsta; i++)
			sb.append(String.format("%s dist=%.1f km az=%.1f shift=%.2f s VR=%.1f%%%n", stations[i], dist[i], az[i],
					shift[i], VR[i + 1]));
		return sb.toString();
	}
}
