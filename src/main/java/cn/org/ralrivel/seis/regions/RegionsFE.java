package cn.org.ralrivel.seis.regions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import cn.org.ralrivel.util.PropsUtil;

/**
 * Region number and name of a point, by 1x1 degree cell, from cfg/feregions.txt. The
 * Flinn-Engdahl tables are not to be had here, so that file holds land regions made from
 * country polygons (see its header); its numbers are its own. A sea cell takes the name of the
 * nearest land cell: "Near coast of" it within 3 cells (number 1000 + its number), "Off coast of"
 * it within 10 (2000 + its number), else "Open sea" (0).
 */
public class RegionsFE {

	static Logger logger = Logger.getLogger(RegionsFE.class);

	private static Map<Integer, String> names;
	/** region number of each cell, row 0 the one below 90N, column 0 the one east of 180W */
	private static int[] cells;

	private RegionsFE() {
	}

	public static String getRegionName(double lat, double lon) {
		return getFeGeoRegionName(lat, lon);
	}

	public static int getFeGeoRegionNum(double lat, double lon) {
		load();
		int r = (int) Math.floor(90 - Math.max(-90, Math.min(90, lat)));
		int c = (int) Math.floor(((lon + 180) % 360 + 360) % 360);
		return cells[Math.min(r, 179) * 360 + c];
	}

	public static String getFeGeoRegionName(double lat, double lon) {
		int n = getFeGeoRegionNum(lat, lon);
		if (names.isEmpty())
			return "Unknown";
		String s = names.get(n % 1000);
		return n == 0 ? "Open sea" : n < 1000 ? s : (n < 2000 ? "Near coast of " : "Off coast of ") + s;
	}

	private static synchronized void load() {
		if (cells != null)
			return;
		names = new HashMap<Integer, String>();
		int[] g = new int[180 * 360];
		File f = new File(PropsUtil.getPath("seis", "cfg"), "feregions.txt");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] t = line.trim().split(" ", 3);
				if (t[0].equals("R")) {
					names.put(Integer.valueOf(t[1]), t[2]);
					continue;
				}
				t = line.trim().split(" ");
				int row = 90 - Integer.parseInt(t[0]);
				for (int k = 1; k < t.length; k += 2) {
					int end = k + 2 < t.length ? Integer.parseInt(t[k + 2]) : 180;
					for (int c = Integer.parseInt(t[k]); c < end; c++)
						g[row * 360 + c + 180] = Integer.parseInt(t[k + 1]);
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read " + f, e);
		}
		cells = nameSea(g);
	}

	/** Land cells keep their number; islands too small for a cell centre (-n) count as coast of n. */
	private static int[] nameSea(int[] g) {
		int[] dist = new int[g.length], src = new int[g.length];
		ArrayDeque<Integer> q = new ArrayDeque<Integer>();
		for (int i = 0; i < g.length; i++) {
			dist[i] = g[i] == 0 ? -1 : 0;
			src[i] = Math.abs(g[i]);
			if (g[i] != 0)
				q.add(i);
		}
		while (!q.isEmpty()) {
			int i = q.poll(), r = i / 360, c = i % 360;
			for (int dr = -1; dr <= 1; dr++)
				for (int dc = -1; dc <= 1; dc++) {
					int j = (r + dr) * 360 + (c + dc + 360) % 360;
					if (r + dr < 0 || r + dr >= 180 || dist[j] >= 0)
						continue;
					dist[j] = dist[i] + 1;
					src[j] = src[i];
					q.add(j);
				}
		}
		int[] cells = new int[g.length];
		for (int i = 0; i < g.length; i++) {
			if (g[i] > 0)
				cells[i] = g[i];
			else if (g[i] < 0 || dist[i] >= 0 && dist[i] <= 3)
				cells[i] = 1000 + src[i];
			else if (dist[i] >= 0 && dist[i] <= 10)
				cells[i] = 2000 + src[i];
		}
		return cells;
	}
}
