/*
 * Locates an event from picks: locate_event opens an optional listing and calls locate, which
 * gathers the defining rows, picks a start epicentre and origin time, and runs iterate twice,
 * first with depth held and then with it free unless depth is fixed. Each iteration builds the
 * weighted residuals and partials with system and predict, decomposes them in solve and moves x by
 * a damped step. Once it converges, errors fills Origerr from the covariance, and residuals fills
 * in each Assoc and the origin's gap. The run's data live in instance fields that each locate
 * overwrites.
 */
package cn.org.ralrivel.seis.location.locsat;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.location.LocsatTable;
import JSci.maths.LinearMath;
import JSci.maths.MaximumIterationsExceededException;
import JSci.maths.matrices.DoubleSquareMatrix;
import JSci.maths.statistics.FDistribution;
import JSci.maths.vectors.AbstractDoubleVector;

/**
 * Event locator over arrival times and, where given, station-to-event azimuths (deg) and horizontal
 * slownesses (s/deg): Geiger's iterative least squares with Levenberg-Marquardt damping. The
 * unknowns are origin time, east and north shift (km) and depth (km) unless it is fixed; each datum
 * is weighted by its standard error. Travel times come from the LocSAT tables at params.prefix.
 * Errors follow Jordan and Sverdrup (1981): the a priori error est_std_error, worth num_dof degrees
 * of freedom, is pooled with the weighted residuals, and the confidence region at conf_level is
 * scaled by the F statistic.
 */
public class LocSAT {

	private static Logger logger = Logger.getLogger(LocSAT.class);

	/**
	 * Degrees become km at 111.19 km per degree; depths stay within 0 to MAX_DEPTH km during the
	 * search.
	 */
	private static final double KM_PER_DEG = 111.19, MAX_DEPTH = 700, RAD = Math.PI / 180;
	/**
	 * Nonzero status codes of locate_event; 0 means a location was found.
	 */
	private static final int TOO_FEW_DATA = 1, NO_TRAVEL_TIMES = 2, NO_CONVERGENCE = 3, SINGULAR = 4;

	/**
	 * Coordinates in degrees; elev enters the elevation correction as km.
	 */
	public static class Site {
		public String sta;
		public float lat, lon, elev;
	}

	/**
	 * A negative damp selects adaptive damping, any other value a fixed one.
	 */
	public static class Locator_params {
		public String prefix, outfile_name;
		public int cor_level, num_dof, max_iterations;
		public boolean use_location, fix_depth, verbose;
		public float conf_level, damp, est_std_error, lat_init, lon_init, depth_init, fixing_depth;
	}

	public static class Origerr {
		public float sdobs, smajax, sminax, strike, stime, sdepth;
		public float sxx, syy, szz, stt, sxy, sxz, syz, stx, sty, stz;
	}

	public static class Origin {
		public float lat, lon, depth, igap;
		public double time;
	}

	/**
	 * A negative azimuth or slow means none was measured; deltim, delaz and delslo are standard
	 * errors, taken as 1 s, 10 deg and 1 s/deg when not positive.
	 */
	public static class Arrival {
		public double time;
		public float azimuth, slow, deltim, delaz, delslo, snr;
		public int arid;
		public String sta;
	}

	/**
	 * timedef, azdef or slodef equal to "d" makes that datum defining; timeres, delta, esaz and
	 * timeImp are written by the locator.
	 */
	public static class Assoc {
		public int orid, arid;
		public String sta, phase, timedef, azdef, slodef;
		public float timeres, delta, esaz, timeImp;
	}

	public static class Locator_errors {
	}

	/**
	 * Kept across calls while the prefix is unchanged; phasesTried holds every phase already
	 * requested under it, failed ones included, so none is asked for twice.
	 */
	private LocsatTable tables;
	private String tablePrefix;
	private final Set<String> phasesTried = new HashSet<>();

	// the run: observations, their sites, the defining rows (kind 0 time, 1 azimuth, 2 slowness)
	private Arrival[] arr;
	private Assoc[] asc;
	private double[][] site;
	/**
	 * kind[r] and obs[r] are the type and arrival index of row r; one arrival yields up to three
	 * rows, hence the size 3n.
	 */
	private int[] kind, obs;
	/**
	 * m is the number of unknowns, 3 with depth held and 4 with it free; system, solve, move and
	 * errors all read it.
	 */
	private int nrow, m;
	private PrintStream out;

	/** Locates the event of the first numObs arrivals; 0 on success. */
	public int locate_event(String newnet, Site[] sites, int numSta, Arrival[] arrival, Assoc[] assoc,
			Origin origin, Origerr origerr, Locator_params params, Locator_errors[] errs, int numObs) {
		// Reset so an earlier call's listing is not reused; a file that cannot be opened leaves
		// the run without one.
		out = null;
		if (params.verbose) {
			try {
				boolean std = params.outfile_name == null || params.outfile_name.trim().isEmpty();
				out = std ? System.out : new PrintStream(new FileOutputStream(params.outfile_name.trim()));
			} catch (FileNotFoundException e) {
				logger.warn("No LocSAT listing: " + e.getMessage());
			}
		}
		try {
			int status = locate(sites, numSta, arrival, assoc, origin, origerr, params, numObs);
			if (out != null)
				out.println("status " + status);
			return status;
		} finally {
			// System.out is left open; only a listing file is closed.
			if (out != null && out != System.out)
				out.close();
		}
	}

	private int locate(Site[] sites, int numSta, Arrival[] arrival, Assoc[] assoc, Origin origin, Origerr origerr,
			Locator_params params, int n) {
		arr = arrival;
		asc = assoc;
		loadTables(params.prefix, n);
		// A later site with the same code replaces an earlier one.
		Map<String, Site> byCode = new HashMap<>();
		for (int i = 0; i < numSta; i++)
			byCode.put(sites[i].sta, sites[i]);
		site = new double[n][];
		kind = new int[3 * n];
		obs = new int[3 * n];
		nrow = 0;
		int first = -1;
		for (int i = 0; i < n; i++) {
			Site s = byCode.get(arrival[i].sta);
			// Such an arrival keeps site[i] null and adds no rows.
			if (s == null) {
				logger.warn("LocSAT: no site " + arrival[i].sta);
				continue;
			}
			site[i] = new double[] { s.lat, s.lon, s.elev };
			if ("d".equals(assoc[i].timedef))
				addRow(0, i);
			if (arrival[i].azimuth >= 0 && "d".equals(assoc[i].azdef))
				addRow(1, i);
			if (arrival[i].slow >= 0 && "d".equals(assoc[i].slodef))
				addRow(2, i);
			// first is the earliest defining time pick; its station is the start epicentre when
			// use_location is false.
			if ("d".equals(assoc[i].timedef) && (first < 0 || arrival[i].time < arrival[first].time))
				first = i;
		}
		double lat = params.lat_init, lon = params.lon_init;
		double depth = Math.max(0, Math.min(MAX_DEPTH, params.fix_depth ? params.fixing_depth : params.depth_init));
		if (!params.use_location && first >= 0) {
			lat = site[first][0];
			lon = site[first][1];
		}
		// rows the tables cannot predict at the start are dropped; the time then comes from the rest
		double[] t0s = new double[nrow];
		// Rows are compacted in place; each kept time row adds an origin-time estimate, pick time
		// less predicted travel time.
		int k = 0, nt = 0;
		for (int r = 0; r < nrow; r++) {
			double[] p = predict(obs[r], lat, lon, depth);
			if (p == null)
				continue;
			if (kind[r] == 0)
				t0s[nt++] = arr[obs[r]].time - p[3];
			kind[k] = kind[r];
			obs[k++] = obs[r];
		}
		if (k < nrow && out != null)
			out.println((nrow - k) + " data without travel times dropped");
		nrow = k;
		// With no time row left the status is NO_TRAVEL_TIMES if defining time picks existed, else
		// TOO_FEW_DATA; otherwise the rows of all kinds must at least match the unknowns.
		if (nt == 0)
			return first >= 0 ? NO_TRAVEL_TIMES : TOO_FEW_DATA;
		if (nrow < (params.fix_depth ? 3 : 4))
			return TOO_FEW_DATA;
		Arrays.sort(t0s, 0, nt);
		// The median estimate starts the time, the upper middle one for an even count: 10.2, 10.5,
		// 11.0 give 10.5.
		double[] x = { t0s[nt / 2], lat, lon, depth };
		// depth is held until epicentre and time settle: a free depth from afar is easily trapped
		int status = iterate(x, 3, params);
		if (status == 0 && !params.fix_depth)
			status = iterate(x, 4, params);
		if (status != 0)
			return status;
		origin.time = x[0];
		origin.lat = (float) x[1];
		origin.lon = (float) x[2];
		origin.depth = (float) x[3];
		// Rebuilt at the final x with m as the last iterate left it, so the errors and residuals
		// match the unknowns solved for.
		double[][] g = system(x);
		errors(g, misfit(g), params, origerr);
		residuals(x, n, origin);
		return 0;
	}

	/** Damped least-squares iterations on the first nm unknowns from x, which ends at the solution. */
	private int iterate(double[] x, int nm, Locator_params params) {
		m = nm;
		double[][] g = system(x);
		double phi = misfit(g), mu = -1;
		for (int iter = 1;; iter++) {
			// A max_iterations of 0 or less fails at once.
			if (iter > params.max_iterations)
				return NO_CONVERGENCE;
			Solution s = solve(g);
			if (s == null)
				return SINGULAR;
			// Damping scales with the largest eigenvalue: damp 0.1 and eigenvalue 50 give mu =
			// 0.01 * 50 = 0.5.
			if (mu < 0)
				mu = params.damp >= 0 ? params.damp * params.damp * s.e[m - 1] : 0.01 * s.e[m - 1];
			double[] xn = null;
			double[][] gn = null;
			double phin = phi;
			// With fixed damping one trial is taken and kept even if the misfit rises; with
			// adaptive damping mu grows tenfold after each rise, for up to 12 trials.
			for (int trial = 0; trial < 12; trial++) {
				xn = move(x, s.step(g, mu));
				gn = system(xn);
				phin = gn == null ? Double.NaN : misfit(gn);
				if (params.damp >= 0 || phin < phi)
					break;
				mu *= 10;
			}
			// A trial point the tables cannot predict (gn null) also ends here, returning 0 with x
			// unchanged.
			if (gn == null || !(phin < phi || params.damp >= 0))
				return 0; // no step lowers the misfit: at its minimum
			if (params.damp < 0)
				mu /= 10;
			double dh = SphereUtil.distOnSphere(x[1], x[2], xn[1], xn[2]) * KM_PER_DEG;
			// Converged when the epicentre moves under 10 m, the depth under 10 m and the time
			// under 1 ms, or the misfit falls by less than one part in 1e8; the step is applied
			// before returning.
			boolean converged = dh < 0.01 && Math.abs(xn[3] - x[3]) < 0.01 && Math.abs(xn[0] - x[0]) < 0.001
					|| phi - phin < 1e-8 * phi;
			System.arraycopy(xn, 0, x, 0, 4);
			g = gn;
			phi = phin;
			if (out != null)
				out.printf("iter %2d  lat %8.4f  lon %9.4f  depth %6.2f  time %.3f  misfit %.5g%n", iter, x[1], x[2],
						x[3], x[0], phi);
			if (converged)
				return 0;
		}
	}

	private void addRow(int k, int i) {
		kind[nrow] = k;
		obs[nrow++] = i;
	}

	private void loadTables(String prefix, int n) {
		if (tables == null || !prefix.equals(tablePrefix)) {
			tables = new LocsatTable();
			tablePrefix = prefix;
			phasesTried.clear();
		}
		for (int i = 0; i < n; i++) {
			String ph = asc[i].phase;
			// add is false for a phase already tried, so a failure is logged once per prefix.
			if (ph != null && phasesTried.add(ph))
				try {
					tables.setup_tttables(prefix, new String[] { ph }, 1);
				} catch (Exception e) {
					logger.warn("LocSAT: no travel times of " + ph + ": " + e.getMessage());
				}
		}
	}

	/** {delta deg, esaz, seaz, time incl. elevation correction, dT/dDelta, dT/dz} of observation i, or null. */
	private double[] predict(int i, double lat, double lon, double depth) {
		SphereUtil.DELTAI d = SphereUtil.deltai(lat, lon, site[i][0], site[i][1]);
		double[] t = tables.calTravelTimeSlopes(depth, d.delta, asc[i].phase);
		if (t == null)
			return null;
		// p is the ray parameter in s/km; for 1 km elevation, a final P leg and p = 0.1 the
		// correction adds sqrt(1/33.64 - 0.01) = 0.14 s, while rays flatter than 1/v add nothing.
		double p = t[1] / KM_PER_DEG, v = finalLegP(asc[i].phase) ? 5.8 : 3.36;
		double elev = site[i][2] * Math.sqrt(Math.max(0, 1 / (v * v) - p * p));
		return new double[] { d.delta, d.az1, d.az2, t[0] + elev, t[1], t[2] };
	}

	/**
	 * The last P, p, S or s letter decides: PKiKP is P, ScS is S, and a name with none of them
	 * counts as P.
	 */
	private static boolean finalLegP(String phase) {
		for (int i = phase.length() - 1; i >= 0; i--)
			if ("PpSs".indexOf(phase.charAt(i)) >= 0)
				return Character.toUpperCase(phase.charAt(i)) == 'P';
		return true;
	}

	/** Rows {weighted residual, weighted partials by t, x east, y north[, z]} at x = {t, lat, lon, z}, or null. */
	private double[][] system(double[] x) {
		// With m 3 the depth partial is left out of the columns.
		double[][] g = new double[nrow][m + 1];
		for (int r = 0; r < nrow; r++) {
			int i = obs[r];
			double[] p = predict(i, x[1], x[2], x[3]);
			// One unpredictable row makes the whole system null, which iterate treats as a failed
			// trial.
			if (p == null)
				return null;
			double se = Math.sin(p[1] * RAD), ce = Math.cos(p[1] * RAD), res, w;
			double[] d;
			if (kind[r] == 0) {
				// Residuals are observed minus predicted and the partials are those of the
				// prediction, so the solved step lowers them.
				res = arr[i].time - x[0] - p[3];
				w = arr[i].deltim > 0 ? arr[i].deltim : 1;
				d = new double[] { 1, -p[4] * se / KM_PER_DEG, -p[4] * ce / KM_PER_DEG, p[5] };
			} else if (kind[r] == 1) {
				res = arr[i].azimuth - p[2];
				// Wrapped into -180..180: observed 359 and predicted 1 give -2, not 358.
				res -= 360 * Math.rint(res / 360);
				w = arr[i].delaz > 0 ? arr[i].delaz : 10;
				// sin(delta) is floored so a source at the station does not divide by zero.
				double sd = Math.max(1e-3, Math.sin(p[0] * RAD)) * KM_PER_DEG;
				d = new double[] { 0, -ce / sd, se / sd, 0 };
			} else {
				res = arr[i].slow - p[4];
				w = arr[i].delslo > 0 ? arr[i].delslo : 1;
				String ph = asc[i].phase;
				// Slowness partials are central differences of dT/dDelta over 0.01 deg and 1 km,
				// clipped at zero; a neighbour outside the table makes that partial 0.
				double d0 = Math.max(0, p[0] - 0.01), z0 = Math.max(0, x[3] - 1);
				double[] a = tables.calTravelTimeSlopes(x[3], p[0] + 0.01, ph), b = tables.calTravelTimeSlopes(x[3], d0, ph);
				double[] c = tables.calTravelTimeSlopes(x[3] + 1, p[0], ph), e = tables.calTravelTimeSlopes(z0, p[0], ph);
				double d2 = a == null || b == null ? 0 : (a[1] - b[1]) / (p[0] + 0.01 - d0);
				double dzz = c == null || e == null ? 0 : (c[1] - e[1]) / (x[3] + 1 - z0);
				d = new double[] { 0, -d2 * se / KM_PER_DEG, -d2 * ce / KM_PER_DEG, dzz };
			}
			g[r][0] = res / w;
			for (int j = 0; j < m; j++)
				g[r][j + 1] = d[j] / w;
		}
		return g;
	}

	/**
	 * Dimensionless, since every row is divided by its standard error.
	 */
	private double misfit(double[][] g) {
		double s = 0;
		for (double[] row : g)
			s += row[0] * row[0];
		return s;
	}

	/** Eigen-decomposition of the column-scaled normal matrix; null when the scaling fails. */
	private Solution solve(double[][] g) {
		Solution s = new Solution();
		s.norm = new double[m];
		for (double[] row : g)
			for (int j = 0; j < m; j++)
				s.norm[j] += row[j + 1] * row[j + 1];
		// Columns are scaled to unit norm so s and km unknowns are comparable; an all-zero column
		// leaves an unknown unconstrained and gives SINGULAR.
		for (int j = 0; j < m; j++) {
			if (s.norm[j] == 0)
				return null;
			s.norm[j] = Math.sqrt(s.norm[j]);
		}
		double[][] a = new double[m][m];
		for (double[] row : g)
			for (int j = 0; j < m; j++)
				for (int l = 0; l < m; l++)
					a[j][l] += row[j + 1] / s.norm[j] * row[l + 1] / s.norm[l];
		AbstractDoubleVector[] vec = new AbstractDoubleVector[m];
		double[] e;
		try {
			e = LinearMath.eigenSolveSymmetric(new DoubleSquareMatrix(a), vec);
		} catch (MaximumIterationsExceededException ex) {
			return null;
		}
		// eigenpairs in ascending order, so e[m-1] is the largest
		Integer[] o = new Integer[m];
		for (int j = 0; j < m; j++)
			o[j] = j;
		Arrays.sort(o, (p, q) -> Double.compare(e[p], e[q]));
		s.e = new double[m];
		s.v = new double[m][m];
		for (int j = 0; j < m; j++) {
			// Rounding can leave eigenvalues slightly negative; they are clamped to 0.
			s.e[j] = Math.max(0, e[o[j]]);
			for (int l = 0; l < m; l++)
				s.v[j][l] = vec[o[j]].getComponent(l);
		}
		return s;
	}

	private class Solution {
		double[] norm, e;
		double[][] v; // v[k] the k-th eigenvector

		double[] step(double[][] g, double mu) {
			double[] b = new double[m], dx = new double[m];
			for (double[] row : g)
				for (int j = 0; j < m; j++)
					b[j] += row[j + 1] / norm[j] * row[0];
			// The step is V (E + mu)^-1 V^T b in scaled unknowns, then unscaled; mu damps
			// small-eigenvalue directions most: eigenvalue 1e-4 with mu 0.01 shrinks that
			// component about a hundredfold.
			for (int k = 0; k < m; k++) {
				double c = 0;
				for (int j = 0; j < m; j++)
					c += v[k][j] * b[j];
				c /= e[k] + mu;
				for (int j = 0; j < m; j++)
					dx[j] += c * v[k][j];
			}
			for (int j = 0; j < m; j++)
				dx[j] /= norm[j];
			return dx;
		}

		/** Covariance of the unknowns for unit data variance, or null when ill-conditioned. */
		double[][] covariance() {
			// Below this ratio the system counts as ill-conditioned; otherwise (G^T G)^-1 is
			// rebuilt from the eigenpairs and the column scaling undone.
			if (e[0] <= 1e-12 * e[m - 1])
				return null;
			double[][] c = new double[m][m];
			for (int j = 0; j < m; j++)
				for (int l = 0; l < m; l++) {
					for (int k = 0; k < m; k++)
						c[j][l] += v[k][j] * v[k][l] / e[k];
					c[j][l] /= norm[j] * norm[l];
				}
			return c;
		}
	}

	/** x shifted by dx = {dt, east km, north km[, dz km]}; the horizontal step is kept under 5 degrees. */
	private double[] move(double[] x, double[] dx) {
		// The whole step, time and depth included, is scaled by f: an east step of 1000 km gives f
		// = 555.95 / 1000, about 0.56.
		double h = Math.hypot(dx[1], dx[2]), f = Math.min(1, 5 * KM_PER_DEG / Math.max(h, 1e-9));
		double lat = x[1] + f * dx[2] / KM_PER_DEG;
		// cos(lat) is floored at 0.01 near the poles.
		double lon = x[2] + f * dx[1] / (KM_PER_DEG * Math.max(0.01, Math.cos(x[1] * RAD)));
		// Crossing a pole reflects the latitude and turns the longitude by 180: 91 becomes 89.
		if (Math.abs(lat) > 90) {
			lat = Math.signum(lat) * 180 - lat;
			lon += 180;
		}
		lon -= 360 * Math.rint(lon / 360);
		double z = m == 3 ? x[3] : Math.max(0, Math.min(MAX_DEPTH, x[3] + f * dx[3]));
		return new double[] { x[0] + f * dx[0], lat, lon, z };
	}

	private void errors(double[][] g, double phi, Locator_params params, Origerr oe) {
		// -1 marks a value not computed; all stay -1 without a covariance or degrees of freedom.
		oe.smajax = oe.sminax = oe.strike = oe.stime = oe.sdepth = -1;
		oe.sxx = oe.syy = oe.szz = oe.stt = oe.sxy = oe.sxz = oe.syz = oe.stx = oe.sty = oe.stz = -1;
		int dof = nrow - m;
		oe.sdobs = dof > 0 ? (float) Math.sqrt(phi / dof) : -1;
		Solution s = solve(g);
		double[][] c = s == null ? null : s.covariance();
		double nu = params.num_dof + dof;
		if (c == null || nu <= 0)
			return;
		// Pooled variance: num_dof 8, est_std_error 1, phi 4 and dof 6 give (8 + 4) / 14 = 0.857.
		double s2 = (params.num_dof * params.est_std_error * params.est_std_error + phi) / nu;
		for (double[] row : c)
			for (int j = 0; j < m; j++)
				row[j] *= s2;
		oe.stt = (float) c[0][0];
		oe.stx = (float) c[0][1];
		oe.sty = (float) c[0][2];
		oe.sxx = (float) c[1][1];
		oe.sxy = (float) c[1][2];
		oe.syy = (float) c[2][2];
		if (m == 4) {
			oe.stz = (float) c[0][3];
			oe.sxz = (float) c[1][3];
			oe.syz = (float) c[2][3];
			oe.szz = (float) c[3][3];
		}
		// F quantiles with 1 degree of freedom scale the time and depth errors, with 2 the
		// epicentre ellipse.
		double f1 = new FDistribution(1, nu).inverse(params.conf_level);
		double f2 = new FDistribution(2, nu).inverse(params.conf_level);
		oe.stime = (float) Math.sqrt(f1 * c[0][0]);
		if (m == 4)
			oe.sdepth = (float) Math.sqrt(f1 * c[3][3]);
		// The axes come from the eigenvalues of the east-north block, l1 the larger.
		double tr = c[1][1] + c[2][2], det = c[1][1] * c[2][2] - c[1][2] * c[1][2];
		double l1 = tr / 2 + Math.sqrt(Math.max(0, tr * tr / 4 - det)), l2 = Math.max(0, tr - l1);
		oe.smajax = (float) Math.sqrt(2 * f2 * l1);
		oe.sminax = (float) Math.sqrt(2 * f2 * l2);
		// major axis from north, clockwise; x is east, y north
		double strike = 90 - 0.5 * Math.atan2(2 * c[1][2], c[1][1] - c[2][2]) / RAD;
		// Folded into 0..180, as an axis has no sense.
		oe.strike = (float) (strike - 180 * Math.floor(strike / 180));
	}

	/** Residual, distance, azimuth and importance of every observation at the solution x; the gap. */
	private void residuals(double[] x, int n, Origin origin) {
		double[][] g = system(x);
		Solution s = solve(g);
		double[] imp = new double[n];
		// Importance is each time row's leverage, the diagonal of the hat matrix summed over
		// eigen-directions; it stays 0 for other rows or an ill-conditioned system.
		if (s != null && s.e[0] > 1e-12 * s.e[m - 1])
			for (int r = 0; r < nrow; r++)
				if (kind[r] == 0)
					for (int k = 0; k < m; k++) {
						double u = 0;
						for (int j = 0; j < m; j++)
							u += g[r][j + 1] / s.norm[j] * s.v[k][j];
						imp[obs[r]] += u * u / s.e[k];
					}
		boolean[] def = new boolean[n];
		for (int r = 0; r < nrow; r++)
			def[obs[r]] = true;
		double[] az = new double[n];
		int na = 0;
		for (int i = 0; i < n; i++) {
			// Every observation, defining or not, gets distance, azimuth and residual; -1 and -999
			// mark those without a site or a predicted time.
			double[] p = site[i] == null ? null : predict(i, x[1], x[2], x[3]);
			asc[i].timeImp = (float) imp[i];
			SphereUtil.DELTAI d = site[i] == null ? null : SphereUtil.deltai(x[1], x[2], site[i][0], site[i][1]);
			asc[i].delta = d == null ? -1 : (float) d.delta;
			asc[i].esaz = d == null ? -1 : (float) d.az1;
			asc[i].timeres = p == null ? -999f : (float) (arr[i].time - x[0] - p[3]);
			// Only observations with a kept defining row enter the gap, once each.
			if (def[i])
				az[na++] = asc[i].esaz;
		}
		Arrays.sort(az, 0, na);
		// The largest step between sorted azimuths, wrap included: 10, 100, 250 give max(120, 90,
		// 150) = 150.
		double gap = na < 2 ? 360 : 360 - az[na - 1] + az[0];
		for (int j = 1; j < na; j++)
			gap = Math.max(gap, az[j] - az[j - 1]);
		origin.igap = (float) gap;
		if (out != null)
			for (int i = 0; i < n; i++)
				out.printf("%-6s %-6s %s  res %8.3f  delta %7.3f  esaz %6.1f  imp %.3f%n", arr[i].sta, asc[i].phase,
						asc[i].timedef, asc[i].timeres, asc[i].delta, asc[i].esaz, asc[i].timeImp);
	}
}
