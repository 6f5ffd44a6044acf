package cn.org.ralrivel.seis.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Travel times in a flat layered earth. The model file has lines "lay <top depth km> <P velocity
 * km/s>" from the surface down (the last layer is a half-space) and "psratio <Vp/Vs>" (default
 * 1.73); '#' starts a comment. S times are the P times scaled by psratio.
 */
public class TTLayeredSpace {

	public static class TPHASE {
		/** travel time, s */
		public double t;
	}

	private double[] top, vp;
	private double psratio = 1.73;

	public void loadModel(String file) throws IOException {
		List<double[]> lay = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				int c = line.indexOf('#');
				String[] f = (c < 0 ? line : line.substring(0, c)).trim().split("\\s+");
				if (f[0].equals("lay"))
					lay.add(new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
				else if (f[0].equals("psratio"))
					psratio = Double.parseDouble(f[1]);
			}
		}
		if (lay.isEmpty())
			throw new IOException("No layers in " + file);
		top = new double[lay.size()];
		vp = new double[lay.size()];
		for (int i = 0; i < top.length; i++) {
			top[i] = lay.get(i)[0];
			vp[i] = lay.get(i)[1];
		}
	}

	/**
	 * Direct P and S from a source at depthKm to a surface point distKm away in treg[0] and treg[1];
	 * returns 2, or 4 when a head wave along a faster layer below the source reaches that far, the
	 * earliest such P and S then in treg[2] and treg[3].
	 */
	public int t_region(double distKm, double depthKm, TPHASE[] treg) {
		treg[0].t = direct(distKm, depthKm);
		treg[1].t = treg[0].t * psratio;
		double head = Double.NaN;
		for (int j = 1; j < top.length; j++) {
			if (top[j] <= depthKm)
				continue;
			double v = vp[j], t = distKm / v, xmin = 0;
			boolean faster = true;
			for (int i = 0; i < j; i++) {
				faster &= vp[i] < v;
				double th = top[i + 1] - top[i] + top[i + 1] - Math.max(top[i], Math.min(top[i + 1], depthKm));
				double q = Math.sqrt(Math.max(0, 1 / (vp[i] * vp[i]) - 1 / (v * v)));
				t += th * q;
				xmin += th * vp[i] / Math.sqrt(Math.max(1e-12, v * v - vp[i] * vp[i]));
			}
			if (faster && distKm >= xmin && !(t >= head))
				head = t;
		}
		if (Double.isNaN(head))
			return 2;
		treg[2].t = head;
		treg[3].t = head * psratio;
		return 4;
	}

	/** Direct upgoing P: the ray parameter is found by bisection on the epicentral distance. */
	private double direct(double x, double h) {
		int n = 0;
		while (n < top.length && top[n] < h)
			n++;
		if (n == 0)
			return x / vp[0];
		double[] th = new double[n];
		double vmax = 0;
		for (int i = 0; i < n; i++) {
			th[i] = Math.min(i + 1 < top.length ? top[i + 1] : h, h) - top[i];
			vmax = Math.max(vmax, vp[i]);
		}
		double lo = 0, hi = 1 / vmax, p = 0;
		for (int k = 0; k < 60 && x > 0; k++) {
			p = (lo + hi) / 2;
			double d = 0;
			for (int i = 0; i < n; i++)
				d += th[i] * p * vp[i] / Math.sqrt(1 - p * p * vp[i] * vp[i]);
			if (d < x)
				lo = p;
			else
				hi = p;
		}
		double t = 0;
		for (int i = 0; i < n; i++)
			t += th[i] / (vp[i] * Math.sqrt(1 - p * p * vp[i] * vp[i]));
		return t;
	}
}
