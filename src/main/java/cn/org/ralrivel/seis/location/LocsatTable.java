package cn.org.ralrivel.seis.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauModelException;
import edu.sc.seis.TauP.TauP_Time;

/**
 * Travel-time tables in LocSAT form, one per phase: the file prefix.phase holds a comment line, the
 * depth samples (km), the distance samples (degrees) and, for each depth, a travel time (s) per
 * distance, -1 where the phase does not exist. A phase whose file is absent is tabulated at setup
 * on a grid of the same kind from TauP's iasp91 model (first arrival of the phase, of P or S any
 * first P or S branch). Between samples: cubic Hermite in distance, linear in depth.
 */
public class LocsatTable {

	public static final String[] default_phases = { "P", "S", "Pg", "Sg", "Pn", "Sn", "PP", "pP", "sP" };

	private static final Map<String, String[]> TAUP_NAMES = Map.of(
			"P", new String[] { "Pg", "Pn", "P", "p", "Pdiff", "PKiKP", "PKIKP" },
			"S", new String[] { "Sg", "Sn", "S", "s", "Sdiff" },
			"Pg", new String[] { "Pg", "p" },
			"Sg", new String[] { "Sg", "s" });
	private static final double[] DEPTHS = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 50, 60, 70, 80, 100, 120, 150,
			200, 250, 300, 400, 500, 600, 700 };
	private static final double[] DISTS = new double[231];
	static {
		for (int i = 0; i < DISTS.length; i++)
			DISTS[i] = i <= 50 ? i * 0.1 : i <= 110 ? 5 + (i - 50) * 0.25 : i <= 190 ? 20 + (i - 110) : 100 + (i - 190) * 2;
	}

	/** Tables of all instances, by file or by "iasp91." + phase; a null value: phase unknown. */
	private static final Map<String, Table> cache = new HashMap<>();

	private final Map<String, Table> tables = new HashMap<>();

	public void setup_tttables(String prefix, String[] phases, int nphases) throws IOException, TauModelException {
		List<String> build = new ArrayList<>();
		synchronized (cache) {
			for (int i = 0; i < nphases; i++) {
				File f = new File(prefix + "." + phases[i]);
				String key = f.isFile() ? f.getAbsolutePath() : "iasp91." + phases[i];
				if (!cache.containsKey(key) && f.isFile())
					cache.put(key, read(f));
				if (cache.containsKey(key))
					tables.put(phases[i], cache.get(key));
				else
					build.add(phases[i]);
			}
			if (!build.isEmpty())
				build(build);
			for (String ph : build)
				tables.put(ph, cache.get("iasp91." + ph));
		}
	}

	/** Travel time in s, NaN where the phase has no table or the point lies outside it. */
	public double calTravelTime(double depthKm, double distDeg, String phase) {
		double[] t = calTravelTimeSlopes(depthKm, distDeg, phase);
		return t == null ? Double.NaN : t[0];
	}

	/** {travel time s, dT/dDistance s/deg, dT/dDepth s/km}, or null where calTravelTime is NaN. */
	public double[] calTravelTimeSlopes(double depthKm, double distDeg, String phase) {
		Table t = tables.get(phase);
		return t == null ? null : t.eval(distDeg, depthKm);
	}

	private static Table read(File f) throws IOException {
		List<Double> v = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				int c = line.indexOf('#');
				for (String s : (c < 0 ? line : line.substring(0, c)).trim().split("\\s+"))
					try {
						v.add(Double.parseDouble(s));
					} catch (NumberFormatException e) {
						// a phase name after the value
					}
			}
		}
		Table t = new Table();
		int k = 0;
		t.z = new double[v.get(k++).intValue()];
		for (int i = 0; i < t.z.length; i++)
			t.z[i] = v.get(k++);
		t.d = new double[v.get(k++).intValue()];
		for (int i = 0; i < t.d.length; i++)
			t.d[i] = v.get(k++);
		t.t = new double[t.z.length][t.d.length];
		for (double[] row : t.t)
			for (int i = 0; i < row.length; i++) {
				double x = v.get(k++);
				row[i] = x < 0 ? Double.NaN : x;
			}
		return t;
	}

	private static void build(List<String> phases) throws TauModelException {
		List<String> names = new ArrayList<>();
		String[][] of = new String[phases.size()][];
		for (int p = 0; p < of.length; p++) {
			of[p] = TAUP_NAMES.getOrDefault(phases.get(p), new String[] { phases.get(p) });
			for (String n : of[p])
				if (!names.contains(n))
					names.add(n);
		}
		TauP_Time tt = new TauP_Time("iasp91");
		tt.setPhaseNames(names.toArray(new String[0]));
		Table[] tab = new Table[of.length];
		for (int p = 0; p < of.length; p++) {
			tab[p] = new Table();
			tab[p].z = DEPTHS;
			tab[p].d = DISTS;
			tab[p].t = new double[DEPTHS.length][DISTS.length];
			for (double[] row : tab[p].t)
				Arrays.fill(row, Double.NaN);
		}
		for (int i = 0; i < DEPTHS.length; i++) {
			tt.setSourceDepth(DEPTHS[i]);
			for (int j = 0; j < DISTS.length; j++) {
				tt.calculate(DISTS[j]);
				for (Arrival a : tt.getArrivals())
					for (int p = 0; p < of.length; p++)
						if (Arrays.asList(of[p]).contains(a.getName()) && !(a.getTime() >= tab[p].t[i][j]))
							tab[p].t[i][j] = a.getTime();
			}
		}
		for (int p = 0; p < of.length; p++)
			cache.put("iasp91." + phases.get(p), tab[p]);
	}

	private static class Table {
		double[] z, d;
		double[][] t;

		double[] eval(double dist, double depth) {
			if (!(depth >= z[0] && depth <= z[z.length - 1] && dist >= d[0] && dist <= d[d.length - 1]))
				return null;
			int i = Math.max(0, Math.min(z.length - 2, upper(z, depth) - 1));
			double[] a = row(t[i], dist);
			if (z.length == 1)
				return a == null ? null : new double[] { a[0], a[1], 0 };
			double[] b = row(t[i + 1], dist);
			if (a == null || b == null)
				return null;
			double h = z[i + 1] - z[i], w = (depth - z[i]) / h;
			return new double[] { a[0] + w * (b[0] - a[0]), a[1] + w * (b[1] - a[1]), (b[0] - a[0]) / h };
		}

		/** Hermite interpolation of one depth row: {time, slope}. */
		private double[] row(double[] r, double x) {
			int j = Math.max(0, Math.min(d.length - 2, upper(d, x) - 1));
			if (Double.isNaN(r[j]) || Double.isNaN(r[j + 1]))
				return null;
			double h = d[j + 1] - d[j], s = (x - d[j]) / h;
			double m0 = slope(r, j), m1 = slope(r, j + 1);
			double s2 = s * s, s3 = s2 * s;
			double t = (2 * s3 - 3 * s2 + 1) * r[j] + (s3 - 2 * s2 + s) * h * m0 + (3 * s2 - 2 * s3) * r[j + 1]
					+ (s3 - s2) * h * m1;
			double dt = (6 * s2 - 6 * s) * (r[j] - r[j + 1]) / h + (3 * s2 - 4 * s + 1) * m0 + (3 * s2 - 2 * s) * m1;
			return new double[] { t, dt };
		}

		private double slope(double[] r, int j) {
			if (j == 0 && d[0] == 0)
				return 0;
			boolean lo = j > 0 && !Double.isNaN(r[j - 1]), hi = j < d.length - 1 && !Double.isNaN(r[j + 1]);
			double sl = lo ? (r[j] - r[j - 1]) / (d[j] - d[j - 1]) : 0, sh = hi ? (r[j + 1] - r[j]) / (d[j + 1] - d[j]) : 0;
			if (lo && hi) {
				double hl = d[j] - d[j - 1], hh = d[j + 1] - d[j];
				return (sl * hh + sh * hl) / (hl + hh);
			}
			return lo ? sl : sh;
		}

		/** Index of the first sample above x. */
		private static int upper(double[] a, double x) {
			int k = Arrays.binarySearch(a, x);
			return k >= 0 ? k + 1 : -k - 1;
		}
	}
}
