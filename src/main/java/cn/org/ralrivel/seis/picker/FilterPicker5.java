package cn.org.ralrivel.seis.picker;

import java.util.Vector;

/**
 * The FilterPicker method (Lomax, Satriano and Vassallo, 2012, SRL). The trace runs through a bank
 * of band-pass filters (one-pole high-pass, two one-pole low-passes) with centre periods of 2, 4, 8,
 * ... sample intervals, up to the filter window. The squared output of each band is compared with
 * its running mean and deviation over the long-term window; the largest of these normalised values
 * is the characteristic function (CF). A CF reaching threshold1 starts a trigger; it becomes a pick
 * when the CF, limited to 2 * threshold1, averages threshold2 over tUpEvent. No trigger starts
 * during the first long-term window after a reset, nor until the CF has fallen below threshold1
 * since the last pick.
 */
public class FilterPicker5 {
	private final double longTermWindow;
	private final double threshold1;
	private final double threshold2;
	private final double tUpEvent;
	private final double filterWindow;
	private boolean onlyOnePick = false;
	private boolean useMemory = false;
	private final Vector<PickData> picks = new Vector<>();
	private int lastLength = 0;

	private double dt = -1.0;
	private int nband, nLong, nUp;
	private double[] cHP, cLP, hp, lp1, lp2, mean, var, cfHist;
	private double xLast;
	private long count; // samples since the state was set up
	private boolean armed;
	private long trigStart = -1; // onset bracket and running sums of the open trigger
	private long trigEnd;
	private int trigPolarity, upCount;
	private double upSum, upMax;

	public FilterPicker5(double longTermWindowSec, double threshold1, double threshold2, double tUpEventSec,
			double filterWindowSec) {
		this.longTermWindow = longTermWindowSec;
		this.threshold1 = threshold1;
		this.threshold2 = threshold2;
		this.tUpEvent = tUpEventSec;
		this.filterWindow = filterWindowSec;
	}

	/**
	 * At most one pick is held: no trigger starts while getPickData() is not empty.
	 */
	public void setOnlyOnePick(boolean onlyOnePick) {
		this.onlyOnePick = onlyOnePick;
	}

	/**
	 * With memory, filters, statistics and an open trigger carry over from one apply() to the next,
	 * so consecutive blocks are picked as one trace. The mode can only change before the first
	 * apply() or after reset().
	 */
	public void setUseMemory(boolean useMemory) throws TimeDomainException {
		if (useMemory != this.useMemory && count > 0)
			throw new TimeDomainException("FilterPicker5: memory mode changed while data are held; reset() first");
		this.useMemory = useMemory;
	}

	/**
	 * Picks held from earlier blocks have their indices moved back by the length of the block before
	 * this one, so that all indices count from samples[0].
	 */
	public void apply(double deltaTimeSec, double[] samples) {
		for (PickData pd : picks) {
			pd.indices[0] -= lastLength;
			pd.indices[1] -= lastLength;
		}
		lastLength = samples.length;
		if (samples.length == 0)
			return;
		if (!useMemory || deltaTimeSec != dt)
			init(deltaTimeSec, samples[0]);
		long blockStart = count;
		for (double x : samples) {
			double cf = 0.0;
			int band = 0;
			for (int n = 0; n < nband; n++) {
				hp[n] = cHP[n] * (hp[n] + x - xLast);
				lp1[n] += cLP[n] * (hp[n] - lp1[n]);
				lp2[n] += cLP[n] * (lp1[n] - lp2[n]);
				double e = lp2[n] * lp2[n];
				double sd = Math.sqrt(var[n]);
				double c = sd > 0.0 ? (e - mean[n]) / sd : 0.0;
				if (c > cf) {
					cf = c;
					band = n;
				}
				double k;
				if (count < nLong)
					k = 1.0 / (count + 1);
				else {
					k = 1.0 / nLong;
					// An arrival must not swamp the background it is measured against.
					e = Math.min(e, mean[n] + 2.0 * threshold1 * sd);
				}
				double d = e - mean[n];
				mean[n] += k * d;
				var[n] = (1.0 - k) * (var[n] + k * d * d);
			}
			xLast = x;
			cfHist[(int) (count % cfHist.length)] = cf;
			if (count >= nLong)
				trigger(cf, band, blockStart);
			count++;
		}
	}

	private void trigger(double cf, int band, long blockStart) {
		if (trigStart < 0) {
			if (cf < threshold1) {
				armed = true;
				return;
			}
			if (!armed || (onlyOnePick && !picks.isEmpty()))
				return;
			// The onset is where the CF last rose above 1 (one deviation over the background),
			// searched back at most one period of the band that triggered.
			long lim = Math.max(count - (2L << band), count - cfHist.length + 1);
			long j = count;
			while (j > lim && cfHist[(int) ((j - 1) % cfHist.length)] > 1.0)
				j--;
			trigStart = j;
			trigEnd = count;
			trigPolarity = (int) Math.signum(lp2[band]);
			upSum = 0.0;
			upMax = 0.0;
			upCount = 0;
		}
		upSum += Math.min(cf, 2.0 * threshold1);
		upMax = Math.max(upMax, cf);
		upCount++;
		if (upSum >= threshold2 * nUp) {
			picks.add(new PickData(trigStart - blockStart, trigEnd - blockStart, upMax, trigPolarity));
			trigStart = -1;
			armed = false;
		} else if (upCount >= nUp)
			trigStart = -1;
	}

	private void init(double deltaTimeSec, double x0) {
		dt = deltaTimeSec;
		nband = 1;
		while (Math.pow(2, nband + 1) * dt <= filterWindow)
			nband++;
		nLong = Math.max(1, (int) Math.round(longTermWindow / dt));
		nUp = Math.max(1, (int) Math.round(tUpEvent / dt));
		cHP = new double[nband];
		cLP = new double[nband];
		for (int n = 0; n < nband; n++) {
			double w = Math.pow(2, n + 1) * dt / (2.0 * Math.PI);
			cHP[n] = w / (w + dt);
			cLP[n] = dt / (w + dt);
		}
		hp = new double[nband];
		lp1 = new double[nband];
		lp2 = new double[nband];
		mean = new double[nband];
		var = new double[nband];
		cfHist = new double[(1 << nband) + 1];
		xLast = x0;
		count = 0;
		armed = true;
		trigStart = -1;
	}

	/**
	 * Picks made since the last clearTriggerPickData() or reset().
	 */
	public Vector<PickData> getPickData() {
		return picks;
	}

	public void clearTriggerPickData() {
		picks.clear();
	}

	/**
	 * Forgets filters, statistics, the open trigger and the held picks, as after a gap or a change of
	 * sample rate; the next apply() starts a new trace.
	 */
	public void reset() {
		dt = -1.0;
		count = 0;
		lastLength = 0;
		picks.clear();
	}
}
