/*
 * Runs FilterPicker5 on seeded synthetic traces: pure noise, which must give no pick, and a 3 Hz
 * onset, which must give one pick. Feeding the trace in 256-sample records with memory on must
 * give the same pick as one whole block. AICPicker must find a step in variance and return -1 when
 * there is none.
 */
package cn.org.ralrivel.seis.picker;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class PickerTest {
	static final double SR = 50.0;

	/** Gaussian noise on an offset; from sample onset on, a decaying 3 Hz wave of the given amplitude. */
	static double[] trace(int n, int onset, double amp) {
		// A fixed seed makes every call give the same noise.
		Random r = new Random(7);
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = 1000 + r.nextGaussian();
			if (i >= onset) {
				double t = (i - onset) / SR;
				x[i] += amp * Math.exp(-t / 5) * Math.sin(2 * Math.PI * 3 * t);
			}
		}
		return x;
	}

	static FilterPicker5 picker() throws TimeDomainException {
		FilterPicker5 fp = new FilterPicker5(10.0, 10.0, 10.0, 0.5, 5.0);
		fp.setOnlyOnePick(false);
		fp.setUseMemory(true);
		return fp;
	}

	@Test
	public void noPickOnNoiseOnePickAtOnset() throws Exception {
		FilterPicker5 fp = picker();
		// An onset equal to the length leaves 30000 samples, 600 s at 50 Hz, of noise only.
		fp.apply(1 / SR, trace(30000, 30000, 0));
		assertTrue(fp.getPickData().isEmpty());

		fp = picker();
		fp.apply(1 / SR, trace(6000, 4000, 10));
		assertEquals(1, fp.getPickData().size());
		PickData pd = fp.getPickData().get(0);
		// The two pick indices must bracket the onset, with their midpoint within 3 samples of
		// 4000.
		assertEquals(4000, (pd.indices[0] + pd.indices[1]) / 2, 3);
		// The wave starts upward, so the polarity must be 1.
		assertEquals(1, pd.polarity);
		assertTrue(pd.amplitude > 10);
	}

	@Test
	public void recordByRecordWithMemoryGivesTheOneBlockPick() throws Exception {
		double[] x = trace(6000, 4010, 10);
		FilterPicker5 whole = picker();
		whole.apply(1 / SR, x);
		PickData w = whole.getPickData().get(0);

		// The pick stays held over later records, its indices counted from the last record.
		FilterPicker5 fp = picker();
		int last = 0;
		// Records of 256 samples; the last one starts at 23 × 256 = 5888.
		for (int o = 0; o < x.length; o += 256) {
			fp.apply(1 / SR, Arrays.copyOfRange(x, o, Math.min(x.length, o + 256)));
			last = o;
		}
		Vector<PickData> p = fp.getPickData();
		assertEquals(1, p.size());
		// Record-wise indices count from the last record's start, so adding that start must give
		// the whole-block index.
		assertEquals(w.indices[0], p.get(0).indices[0] + last, 0);
		assertEquals(w.indices[1], p.get(0).indices[1] + last, 0);
		fp.clearTriggerPickData();
		assertTrue(fp.getPickData().isEmpty());
	}

	@Test
	public void aicPicksTheVarianceChangeOrNothing() {
		Random r = new Random(3);
		double[] x = new double[1000];
		for (int i = 0; i < x.length; i++)
			x[i] = r.nextGaussian() * (i < 600 ? 1 : 10);
		assertEquals(600, AICPicker.pick(x, 0, x.length), 3);
		// An all-zero trace and a window of only 3 samples must both return -1.
		assertEquals(-1, AICPicker.pick(new double[500], 0, 500));
		assertEquals(-1, AICPicker.pick(x, 0, 3));
	}
}
