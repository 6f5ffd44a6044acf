package cn.org.ralrivel.rts.murdock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Murdock-Hutt onset detector. Fed samples are filtered; twosd, about two standard deviations of
 * the background, is the level that 1 in 20 filtered samples exceed (off their running mean), and
 * adapts only between detections. The filtered trace is cut into half-cycles between successive
 * extrema; one whose peak-to-peak amplitude exceeds pre-trig/10 of the band 2*twosd triggers. The
 * onset is the start of that half-cycle, or of up to `cycles` half-cycles before it above
 * post-trig/10 of the band, its polarity that half-cycle's sense. The detection holds while
 * half-cycles above post-trig/10 come. The onset is reported once its amplitude, period and
 * STA/LTA figures can be measured.
 */
public class DetectorDriver {
	private int ta0, ta1, ta2, preTrig, postTrig, calcPeriod, onsetPeriod, maxOn, tw, ringSec;
	private double twosd, avg;

	private int lookback, cycles;
	private String detnam;
	private Filter filt;

	private int[] x, ring;
	private long[] extIdx;
	private int[] extVal;
	private long n, ext;   // samples and extrema seen
	private double t0, sr; // time of sample 0, sample rate
	private int prev, dir;
	private boolean on;
	private long onStart, lastAbove;
	private OnSet pending;
	private long pendExt, pendIdx;
	private boolean measured;

	/**
	 * Windows in samples: ta0 sta1, ta1 sta2, ta2 lta (also the running mean's and the quiet time
	 * that ends a detection);
	 * preTrig/postTrig: trigger on/hold levels in tenths of 2*twosd; calcPeriod: half-cycles for the
	 * period; twosd: starting background (counts); onsetPeriod: half-cycles for the amplitude;
	 * maxOn: longest detection (samples); tw: twosd window (samples); ringSec: ring size (s),
	 * also the warm-up before the first detection.
	 */
	public void setallparams(int ta0, int ta1, int ta2, int preTrig, int postTrig, int calcPeriod,
			int twosd, int onsetPeriod, int maxOn, int tw, int ringSec) {
		this.ta0 = ta0;
		this.ta1 = ta1;
		this.ta2 = ta2;
		this.preTrig = preTrig;
		this.postTrig = postTrig;
		this.calcPeriod = calcPeriod;
		this.twosd = twosd;
		this.onsetPeriod = onsetPeriod;
		this.maxOn = maxOn;
		this.tw = tw;
		this.ringSec = ringSec;
	}

	/** lookback: samples of history the filter reads; cycles: half-cycles the onset may move back. */
	public void create(int lookback, int cycles, String detnam, Filter filt) {
		this.lookback = lookback;
		this.cycles = cycles;
		this.detnam = detnam;
		this.filt = filt;
		int m = cycles + Math.max(calcPeriod, onsetPeriod) + 2;
		extIdx = new long[m];
		extVal = new int[m];
	}

	/** Feeds the samples starting at startSec; prints and returns the onsets completed by them. */
	public List<OnSet> feed(double startSec, int[] samples, double sampleRate) {
		int len = samples.length;
		if(x == null) {
			x = new int[lookback + len];
			Arrays.fill(x, 0, lookback, samples[0]);
			ring = new int[(int) (ringSec * sampleRate)];
		} else if(x.length < lookback + len) {
			x = Arrays.copyOf(x, lookback + len);
		}
		sr = sampleRate;
		t0 = startSec - n / sr;
		System.arraycopy(samples, 0, x, lookback, len);
		filt.filt(len, lookback, x);
		List<OnSet> found = new ArrayList<OnSet>();
		for(int j=0; j<len; j++) {
			int y = x[j];
			ring[(int) (n % ring.length)] = y;
			avg = n == 0 ? y : avg + (y - avg) / ta2;
			if(!on) {
				if(Math.abs(y - avg) > twosd)
					twosd += twosd * 19 / tw;
				else
					twosd = Math.max(1, twosd - twosd / tw);
			}
			if(n > 0 && y != prev) {
				int d = y > prev ? 1 : -1;
				if(d == -dir)
					halfCycle(n - 1, prev);
				dir = d;
			}
			prev = y;
			n++;
			if(measured && n >= pendIdx + ta1) {
				finish();
				System.out.println(pending);
				found.add(pending);
				pending = null;
				measured = false;
			}
		}
		// the raw tail becomes the next history
		System.arraycopy(x, len, x, 0, lookback);
		return found;
	}

	private void halfCycle(long idx, int val) {
		extIdx[(int) (ext % extIdx.length)] = idx;
		extVal[(int) (ext % extVal.length)] = val;
		ext++;
		if(ext < 2)
			return;
		int a = amp(ext - 1);
		if(on) {
			if(a * 5 > postTrig * twosd)
				lastAbove = idx;
			if(idx - lastAbove > ta2 || idx - onStart > maxOn) {
				on = false;
			}
		} else if(n >= ring.length && a * 5 > preTrig * twosd) {
			on = true;
			// fresh unless it comes within the quiet window of the last detection's signal
			boolean fresh = idx - lastAbove > ta2;
			onStart = lastAbove = idx;
			long o = ext - 2;
			for(int c=0; c<cycles && o >= 1 && amp(o) * 5 > postTrig * twosd; c++)
				o--;
			pending = new OnSet();
			pending.newOnset = fresh;
			pending.polar = extVal(o + 1) > extVal(o) ? "p" : "m";
			pending.dalgo = detnam;
			pending.twosd = (int) twosd;
			pendExt = o;
			pendIdx = extIdx(o);
			measured = false;
		}
		if(pending != null && ext - 1 - pendExt == Math.max(calcPeriod, onsetPeriod)) {
			pending.period = 2 * (extIdx(pendExt + calcPeriod) - pendIdx) / sr / calcPeriod;
			for(int e=1; e<=onsetPeriod; e++)
				pending.amp = Math.max(pending.amp, amp(pendExt + e));
			measured = true;
		}
	}

	/** peak-to-peak amplitude of the half-cycle ending at extremum e */
	private int amp(long e) {
		return Math.abs(extVal(e) - extVal(e - 1));
	}

	private long extIdx(long e) {
		return extIdx[(int) (e % extIdx.length)];
	}

	private int extVal(long e) {
		return extVal[(int) (e % extVal.length)];
	}

	private void finish() {
		long o = pendIdx;
		pending.onset = t0 + o / sr;
		double base = mean(o - ta2, o, 0, false);
		int sta1 = (int) mean(o, o + ta0, base, true);
		int sta21 = (int) mean(o, o + ta1, base, true);
		int sta22 = (int) mean(o - ta1, o, base, true);
		int lta = (int) mean(o - ta2, o, base, true);
		// the last: sta2_1 over the lta
		pending.snr = new int[] {sta1, sta21, sta22, sta21 / Math.max(1, sta22), sta21 / Math.max(1, lta)};
	}

	/** mean of the filtered samples in [from, to) that the ring still holds, less base, absolute if abs */
	private double mean(long from, long to, double base, boolean abs) {
		from = Math.max(from, Math.max(0, n - ring.length));
		to = Math.min(to, n);
		double s = 0;
		for(long i=from; i<to; i++) {
			double v = ring[(int) (i % ring.length)] - base;
			s += abs ? Math.abs(v) : v;
		}
		return to > from ? s / (to - from) : 0;
	}
}
