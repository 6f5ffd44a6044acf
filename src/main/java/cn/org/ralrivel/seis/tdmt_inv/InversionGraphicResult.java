/*
 * Draws the inversion result held in a tdmt_inv on a 900-pixel-wide image and writes it as PNG.
 * generateGraphicResult fills a HEAD-high band with the beachBall on the left and the solution
 * text to its right. With waveforms it adds a column-header strip and one ROW-high band per
 * station, where trace draws each polyline. The tdmt_inv must hold six mt components, nsta station
 * names, and obs and syn with 3 * nsta traces ordered Z, R, T per station. VR holds the overall
 * value first and then one value per station.
 */
package cn.org.ralrivel.seis.tdmt_inv;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The result as a PNG: the mechanism (lower-hemisphere equal-area projection, compressional
 * quadrants filled) with the solution in words and, with waveforms, a row per station with its
 * observed (black) and synthetic (red) Z, R and T traces on one scale.
 */
public class InversionGraphicResult {

	/**
	 * Image width, height of the mechanism and text band, height of one station band, and width of
	 * the station label column on the left of the traces.
	 */
	private static final int W = 900, HEAD = 260, ROW = 90, LABEL = 150;

	private InversionGraphicResult() {
	}

	public static void generateGraphicResult(String pngPath, tdmt_inv t, boolean waveforms) throws IOException {
		// Lets the image be drawn where no display is present.
		System.setProperty("java.awt.headless", "true");
		// With nsta = 4 and waveforms, the height is 260 + 20 + 90 * 4 = 640.
		int h = HEAD + (waveforms ? 20 + ROW * t.nsta : 0);
		BufferedImage img = new BufferedImage(W, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, h);
		beachBall(img, t.mt, 130, 130, 110);
		g.setColor(Color.BLACK);
		// The outline spans 20 to 240, which is the bounding box of the beach ball filled at
		// centre 130 with radius 110.
		g.drawOval(20, 20, 220, 220);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		// The second line is left blank when there is no source or origin time.
		String[] lines = {
				"Event " + t.eventId,
				t.src == null || t.src.getOriginTime() == null ? "" : String.format(
						"%1$tF %1$tT UTC  Lat %2$.2f  Lon %3$.2f", t.src.getOriginTime(), t.src.getLat(), t.src.getLon()),
				String.format("Depth %.1f km   Stations %d   VR %.1f%%", t.getDepth(), t.nsta, t.VR[0]),
				String.format("Mw %.2f   M0 %.3e N m   M %.1f", t.M[1], t.m0, t.M[0]),
				String.format("DC %.0f%%   CLVD %.0f%%", t.pdc, t.pclvd),
				String.format("Strike/Dip/Rake %.0f/%.0f/%.0f  %.0f/%.0f/%.0f", t.strike[0], t.dip[0], t.rake[0],
						t.strike[1], t.dip[1], t.rake[1]),
				String.format("Mxx %.2e Myy %.2e Mzz %.2e", t.mt[0], t.mt[1], t.mt[2]),
				String.format("Mxy %.2e Mxz %.2e Myz %.2e", t.mt[3], t.mt[4], t.mt[5]) };
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 280, 40 + 26 * i);
		if (waveforms) {
			// (900 - 150 - 20) / 3 = 243 pixels per component column.
			int pw = (W - LABEL - 20) / 3;
			for (int c = 0; c < 3; c++)
				g.drawString("ZRT".substring(c, c + 1), LABEL + c * pw + pw / 2, HEAD + 10);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
			for (int i = 0; i < t.nsta; i++) {
				int y0 = HEAD + 20 + ROW * i;
				g.setColor(Color.BLACK);
				g.drawString(t.stations[i], 10, y0 + 25);
				g.drawString(String.format("%.0f km, %.0f\u00b0", t.dist[i], t.az[i]), 10, y0 + 45);
				g.drawString(String.format("VR %.0f%%, %.1f s", t.VR[i + 1], t.shift[i]), 10, y0 + 65);
				// One scale for all six traces of a station, so Z, R and T, and observed and
				// synthetic, can be compared by height.
				double max = 0;
				for (int c = 0; c < 3; c++)
					for (float[] x : new float[][] { t.obs[3 * i + c], t.syn[3 * i + c] })
						for (float v : x)
							max = Math.max(max, Math.abs(v));
				for (int c = 0; c < 3; c++) {
					int x0 = LABEL + c * pw;
					trace(g, t.obs[3 * i + c], max, x0, y0 + ROW / 2, pw - 10, ROW / 2 - 5, Color.BLACK);
					trace(g, t.syn[3 * i + c], max, x0, y0 + ROW / 2, pw - 10, ROW / 2 - 5, Color.RED);
				}
			}
		}
		g.dispose();
		File f = new File(pngPath);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	/** Fills the pixels of the circle (centre cx, cy, radius r) where P leaves in compression. */
	private static void beachBall(BufferedImage img, double[] mt, int cx, int cy, int r) {
		for (int py = cy - r; py <= cy + r; py++)
			for (int px = cx - r; px <= cx + r; px++) {
				// Pixel offsets are scaled to the unit circle; screen y grows downward, so n flips
				// its sign.
				double e = (px - cx) / (double) r, n = (cy - py) / (double) r, rho = Math.hypot(e, n);
				if (rho > 1)
					continue;
				// Inverts the equal-area mapping rho = sqrt(2) sin(inc / 2). The rim, rho = 1, is
				// inc = 90 degrees, and phi is measured clockwise from north.
				double inc = 2 * Math.asin(rho / Math.sqrt(2)), phi = Math.atan2(e, n);
				double[] v = { Math.sin(inc) * Math.cos(phi), Math.sin(inc) * Math.sin(phi), Math.cos(inc) };
				// u = v·M·v; a positive value marks a compressional direction.
				double u = mt[0] * v[0] * v[0] + mt[1] * v[1] * v[1] + mt[2] * v[2] * v[2]
						+ 2 * (mt[3] * v[0] * v[1] + mt[4] * v[0] * v[2] + mt[5] * v[1] * v[2]);
				img.setRGB(px, py, u > 0 ? 0x202020 : 0xFFFFFF);
			}
	}

	private static void trace(Graphics2D g, float[] x, double max, int x0, int y0, int w, int h, Color c) {
		// Skips single-sample traces and all-zero stations, which would otherwise divide by zero.
		if (x.length < 2 || max == 0)
			return;
		Path2D.Double p = new Path2D.Double();
		for (int k = 0; k < x.length; k++) {
			// Samples spread evenly over w pixels, and the largest amplitude reaches h pixels from
			// y0.
			double px = x0 + (double) w * k / (x.length - 1), py = y0 - h * x[k] / max;
			if (k == 0)
				p.moveTo(px, py);
			else
				p.lineTo(px, py);
		}
		g.setColor(c);
		// The red synthetic trace is drawn slightly heavier.
		g.setStroke(new BasicStroke(c == Color.RED ? 1.2f : 1.0f));
		g.draw(p);
	}
}
