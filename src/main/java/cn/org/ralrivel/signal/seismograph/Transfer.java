package cn.org.ralrivel.signal.seismograph;

import com.nr.Complex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Instrument responses. */
public class Transfer {

	/** Pole-zero response, ground displacement (m) to counts: dGain * prod(s - zeros) / prod(s - poles), s in rad/s. */
	public static class ResponseStruct {
		public double dGain;
		public Complex[] zeros, poles;
	}

	/**
	 * Reads a SAC pole-zero file (ZEROS n, POLES n, each followed by "re im" lines, CONSTANT c; lines
	 * starting with '*' are comments; zeros not listed are at the origin) into out.
	 * Returns 0, -2 on a parse error, -3 on a null argument, -4 if the file cannot be opened.
	 */
	public static int readSacPZ(String file, ResponseStruct out) {
		if (file == null || out == null)
			return -3;
		BufferedReader r;
		try {
			r = new BufferedReader(new FileReader(file));
		} catch (IOException e) {
			return -4;
		}
		try (r) {
			Complex[] z = new Complex[0], p = new Complex[0], cur = null;
			double gain = 1;
			int k = 0;
			for (String line; (line = r.readLine()) != null;) {
				String[] t = line.trim().split("\\s+");
				String key = t[0].toUpperCase();
				if (key.isEmpty() || key.startsWith("*"))
					continue;
				if (key.equals("ZEROS") || key.equals("POLES")) {
					cur = new Complex[Integer.parseInt(t[1])];
					java.util.Arrays.fill(cur, new Complex(0, 0));
					k = 0;
					if (key.equals("ZEROS"))
						z = cur;
					else
						p = cur;
				} else if (key.equals("CONSTANT")) {
					gain = Double.parseDouble(t[1]);
					cur = null;
				} else
					cur[k++] = new Complex(Double.parseDouble(t[0]), Double.parseDouble(t[1]));
			}
			out.dGain = gain;
			out.zeros = z;
			out.poles = p;
			return 0;
		} catch (IOException | RuntimeException e) {
			return -2;
		}
	}
}
