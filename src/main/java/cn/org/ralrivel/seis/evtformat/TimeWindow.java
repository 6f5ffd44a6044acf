package cn.org.ralrivel.seis.evtformat;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEventListener;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ring buffer of the last length seconds of every channel of a port. Records are placed by their
 * start time; samples nothing has filled (gaps) come out as NaN.
 */
public class TimeWindow implements MiniSeedPortEventListener {

	private double length = 600;
	private final Map<String, Buffer> buffers = new ConcurrentHashMap<String, Buffer>();

	/** Registers this buffer on the port. */
	public void setSssPort(SSSPort port) {
		port.addMiniSeedPortEventListener(this);
	}

	/** Seconds kept per channel. */
	public void setLength(double length) {
		this.length = length;
	}

	public void miniSeedEvent(MiniSeedPortEvent e) {
		MiniSeedRecord m = MiniSeedRecord.build(e.getGenericMiniSeedRecord());
		if (m != null && m.getSampleRate() > 0)
			buffers.computeIfAbsent(m.getChannelLocatorKey(), k -> new Buffer()).put(m, length);
	}

	/**
	 * The samples from the one nearest start, round((end - start) * rate) of them; null unless the
	 * buffer holds the channel over the whole window.
	 */
	public MiniSeedRecordDouble getTimeWindow(ChannelLocator cl, double start, double end) {
		Buffer b = buffers.get(cl.toString());
		return b == null ? null : b.get(start, end);
	}

	private static class Buffer {
		static final int GAP = Integer.MIN_VALUE;
		double rate, t0;
		int[] s;
		long lo, hi; // sample indices from t0: the lowest written, one past the highest

		synchronized void put(MiniSeedRecord m, double length) {
			int[] d = m.getData();
			if (s == null || m.getSampleRate() != rate) {
				rate = m.getSampleRate();
				t0 = m.getStartTime();
				s = new int[(int) Math.ceil(length * rate)];
				Arrays.fill(s, GAP);
				lo = hi = 0;
			}
			long k = Math.round((m.getStartTime() - t0) * rate);
			long newHi = Math.max(hi, k + d.length);
			for (long j = Math.max(hi, newHi - s.length); j < k; j++)
				s[(int) Math.floorMod(j, (long) s.length)] = GAP;
			for (int i = 0; i < d.length; i++) {
				if (k + i >= newHi - s.length)
					s[(int) Math.floorMod(k + i, (long) s.length)] = d[i];
			}
			lo = Math.min(lo, k);
			hi = newHi;
		}

		synchronized MiniSeedRecordDouble get(double start, double end) {
			long k0 = Math.round((start - t0) * rate);
			int n = (int) Math.round((end - start) * rate);
			if (n <= 0 || k0 < Math.max(lo, hi - s.length) || k0 + n > hi)
				return null;
			double[] d = new double[n];
			for (int i = 0; i < n; i++) {
				int v = s[(int) Math.floorMod(k0 + i, (long) s.length)];
				d[i] = v == GAP ? Double.NaN : v;
			}
			return new MiniSeedRecordDouble(t0 + k0 / rate, rate, d);
		}
	}
}
