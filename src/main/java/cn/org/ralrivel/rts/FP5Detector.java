/*
 * Runs real-time pick detection for one station channel and measures amplitudes for each pick.
 * feed passes each miniSEED record for this channel to detect, which runs two FilterPicker5
 * instances: slot 0 on the raw samples and slot 1 on Butterworth-filtered samples. Each new onset
 * is sent as an RtsPick and stored in the pending table under its id. After every record,
 * process_pending uses the record end time as its clock and takes ring-buffer measurements as each
 * pick ages, resending the pick after each one. lastRecord, srate and the picker state carry
 * continuity between records, and reset clears them. The ring buffer and the pick sender must be
 * set before records arrive.
 */
package cn.org.ralrivel.rts;

import JSci.maths.ArrayMath;
import JSci.util.ArrayCaster;

import cn.org.ralrivel.rts.amplitude.RtsSMDetector;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.location.LocationMath;
import cn.org.ralrivel.seis.picker.FilterPicker5;
import cn.org.ralrivel.seis.picker.PickData;
import cn.org.ralrivel.seis.picker.TimeDomainException;
import cn.org.ralrivel.signal.FFTFilter;
import cn.org.ralrivel.signal.Filter;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FP5Detector implements Detector {
	static Logger logger = Logger.getLogger(FP5Detector.class);
	private EvtData evt;
	private Model model = new Model();
	private static final int MAX_WAIT = 10; // maximum wait time between pick on &
											// off.
	private Double t_on = null; // starttime of trigger
	private MiniSeedRecord lastRecord;
	/**
	 * Picks from both pickers for the current record only, sorted before use.
	 */
	private Vector<PickData> pdVec = new Vector<>(4);
	/**
	 * Latest pick sent. Later picks within 20 s of its onset are skipped, and trigger_OFF closes
	 * it.
	 */
	private RtsPick currentPick = null;
	/**
	 * Picks still waiting for amplitude stages, keyed by their id string.
	 */
	private Hashtable<String, RtsPick> pending = new Hashtable<>();
	private RingBuffer ringBuf;
	private ChannelLocator cl;
	private String key;
	private int chan;
	private int srate = 50;
	private double gain = 1.0;
	private FP5DetectorParam p;
	private boolean strongMotion = false;
	private RtsPickSender rtsPickSender;

	public FP5Detector(EvtData aevt, ChannelLocator cl, int chan, FP5DetectorParam p) {
		this.evt = aevt;
		this.cl = cl;
		this.key = cl.toString();
		this.chan = chan;
		this.p = p;
		calcGain(evt);
		srate = (int) Math.round(evt.getSampleRate(chan));
		int nchn = evt.getChanOrder(cl.getNetCode(), cl.getStationCode()).length;
		// Slot 0 has no filter, so detect gives picker 0 the raw samples; slot 1 takes the first
		// filter of the set built for this station's channel count.
		model.filter[0] = null;
		model.filter[1] = DummyFilter.getButterFilter(srate, nchn, p.filterType, p.order, p.fp1, p.fp2)[0];
		for (int i = 0; i < model.nfilter; i++) {
			model.fp5[i] = new FilterPicker5(p.ltw, p.thr1, p.thr2, p.upEvt, p.filterWin);
			model.fp5[i].setOnlyOnePick(false);
			try {
				model.fp5[i].setUseMemory(true);
			} catch (TimeDomainException ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	private long currentTime = 0;

	/**
	 * Logs at most once every 30 s of wall-clock time.
	 */
	private void printProcessStatus(MiniSeedRecord m) {
		if (System.currentTimeMillis() > currentTime + 30000) {
			logger.info("Processing " + m);
			currentTime = System.currentTimeMillis();
		}
	}

	/**
	 * Sends a status pick whose onset is ct seconds converted to milliseconds. It never enters
	 * pending, so no amplitude stages follow.
	 */
	public void sendOnlinePick(ChannelLocator cl, int online, double ct) {
		RtsPick pck = new RtsPick();
		pck.id = id(ct);
		pck.online = online;
		pck.setChannelLocator(cl);
		pck.on = (long) (ct * 1000.0);
		pck.freqBand = "~";
		process_pick(pck);
		String status = pck.online > 0 ? "online" : "offline";
		logger.info(String.format("%s is %s now.", pck.id, status));
	}

	public void feed(MiniSeedRecord m) {
		if (!m.getChannelLocatorKey().equals(this.key))
			return;
		if (logger.isDebugEnabled())
			printProcessStatus(m); // just for debug
		// 标记的记录段忽略
		if (m.getCaliFlag() != 0)
			return;
		detect(m);
		// Because the record end time drives the pending stages, they advance only as data arrive,
		// not with wall-clock time.
		double now = m.getEndTime();
		process_pending(now);
	}

	/**
	 * Each stage fires once the pick's age passes its threshold. A stage whose ring-buffer window
	 * is not yet available leaves its field unset and is retried on a later record.
	 */
	private void process_pending(double now) {
		List<String> todelete = new LinkedList<>();
		for (String key : pending.keySet()) {
			RtsPick trg = pending.get(key);
			double dt = now - trg.on / 1000.0;
			// trigger_ON sets amp_mb to -1, so this stage repeats until a window is found.
			if (dt > 45.0 && trg.amp_mb <= 0) {
				det_amp_mb(key);
				det_pol(key);
				if (trg.amp_mb > 0) {
					trg.timestamp = System.currentTimeMillis() / 1000.0;
					process_pick(trg);
				}
			}
			// Any value, including the -1 that det_amp_mb_bb sets for low SNR, stops this stage
			// from repeating.
			if (dt > 45.0 && trg.amp_mb_bb == null) {
				det_amp_mb_bb(key);
				if (trg.amp_mb_bb != null && trg.amp_mb_bb > 0) {
					trg.timestamp = System.currentTimeMillis() / 1000.0;
					process_pick(trg);
				}
			}
			if (dt > 90.0 && strongMotion && trg.rtsSM == null) {
				RtsSMDetector rtsSMDet = new RtsSMDetector();
				rtsSMDet.detectRtsSM(ringBuf, cl, trg);
				if (trg.rtsSM != null) {
					trg.timestamp = System.currentTimeMillis() / 1000.0;
					process_pick(trg);
				}
			}
			// time_ml serves as a stage marker (60, 90, 120). Ages are tested from oldest to
			// youngest, so a pick first seen past 150 s goes straight to the final stage. For
			// example, at age 95 s with marker 60, the 105 s window is measured and the marker
			// becomes 90. The final stage removes the pick even when no amplitude was found.
			if (dt > 150.0 && trg.amp_ml == null) {
				det_amp_ml(key, 150);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				todelete.add(key);
			} else if (dt > 120.0 && trg.time_ml < 120) {
				det_amp_ml(key, 135);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				trg.time_ml = 120L;
				// amp_ml is cleared so that the 150 s stage, which requires null, still fires.
				trg.amp_ml = null;
			} else if (dt > 90.0 && trg.time_ml < 90) {
				det_amp_ml(key, 105);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				trg.time_ml = 90L;
				trg.amp_ml = null;
			} else if (dt > 60.0 && trg.time_ml < 60) {
				det_amp_ml(key, 75);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				trg.time_ml = 60L;
				trg.amp_ml = null;
			}
		}
		for (String key : todelete)
			pending.remove(key);
		// Only logs; the table is not trimmed.
		if (pending.size() > 512)
			logger.info(cl + " pending size: " + pending.size());
	}

	/**
	 * 挑震相
	 */
	private void detect(MiniSeedRecord m) {
		double[] d = ArrayCaster.toDouble(m.getData());
		// The first record, or the first after a reset, sets the rate. reset then rebuilds the
		// filter and clears lastRecord.
		if (lastRecord == null) {
			srate = (int) Math.round(m.getSampleRate());
			evt.setSampleRate(chan, srate);
			reset();
		} else if (srate != (int) Math.round(m.getSampleRate())) {
			srate = (int) Math.round(m.getSampleRate());
			evt.setSampleRate(chan, srate);
			reset();
		} else if (!consecutive(lastRecord, m, 2.5)) { //大于2.5则认为间断了
			double dt = m.getStartTime() - lastRecord.getEndTime();
			int ngap = (int) Math.round(dt * srate); // gap的采样点数
			int ngap_max = (int) (srate * 4.5);
			if (ngap > ngap_max) {
				srate = (int) Math.round(m.getSampleRate());
				evt.setSampleRate(chan, srate);
				reset();
			} else if (ngap > 0)
				d = fill_small_gap(lastRecord, m);
			// A record that starts before the previous one ends, by less than 60 s, is dropped,
			// and lastRecord is kept.
			if (dt < 0 && Math.abs(dt) < 60.0)
				return;
		}
		// The ramp spans 1000 s of samples (50,000 at 50 Hz) and rises from 0 to the record
		// median. Its filtered output is thrown away.
		if (lastRecord == null) {
			// 用渐变信号预热滤波器
			int n = (int) (m.getSampleRate() * 1000);
			double[] taper = new double[n];
			double med = ArrayMath.median(d);
			for (int i = 0; i < n; i++)
				taper[i] = 0.5 * (1 - Math.cos(i * Math.PI / n)) * med;
			for (int i = 0; i < model.nfilter; i++)
				if (model.filter[i] != null) {
					double[] tr = model.filter[i].filter(taper);
					tr[0] = 0;
					tr = null;
				}
			taper = null;
		}
		lastRecord = m;
		// d starts with the samples filled into a small gap: its times count from the first of them.
		double start = m.getStartTime() - (d.length - m.getNumSamples()) * 1.0 / srate;
		// Cleared so that only this record's picks reach trigger_ON.
		pdVec.clear();
		for (int i = 0; i < model.nfilter; i++) {
			if (model.filter[i] == null) {
				model.fp5[i].apply(1.0 / srate, d);
				// The name records whether the pick came from raw or filtered data and is copied
				// into freqBand.
				for (PickData pd : model.fp5[i].getPickData())
					pd.name = "fp5";
			} else {
				double[] firDat = model.filter[i].filter(d);
				model.fp5[i].apply(1.0 / srate, firDat);
				firDat = null;
				for (PickData pd : model.fp5[i].getPickData())
					pd.name = "ffp5";
			}
			pdVec.addAll(model.fp5[i].getPickData());
		}
		d = null;
		Collections.sort(pdVec);
		// Any pick refreshes t_on, so the trigger stays open while records keep producing picks.
		if (!pdVec.isEmpty()) {
			t_on = start;
			trigger_ON(t_on);
		}
		// Closes the trigger once a record starts more than MAX_WAIT seconds after the last record
		// with picks.
		if (t_on != null && m.getStartTime() - t_on > MAX_WAIT) {
			trigger_OFF(m.getStartTime());
			t_on = null;
		}
	}

	/**
	 * Returns the index of the largest value in [st, st+len). If len is 0 or less, it returns st.
	 */
	private int find_max(double[] d, int st, int len) {
		int max = st;
		for (int i = st; i < st + len; i++)
			if (d[max] < d[i])
				max = i;
		return max;
	}

	/**
	 * The id is the onset in the default time zone to the millisecond, followed by the channel
	 * key. Two picks in the same millisecond share a pending entry.
	 */
	private String id(double t) {
		long ms = (long) (t * 1000.0);
		return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$s", new Date(ms), key);
	}

	private void trigger_ON(double offset) {
		for (PickData pd : pdVec) {
			// Onset is the midpoint of the two pick indices. At 50 Hz, indices 100 and 110 give
			// 2.1 s after the start of the data (of a filled gap, if any).
			double ct = offset + (pd.indices[0] + pd.indices[1]) / 2.0 / srate;
			// currentPick is updated inside the loop, so picks in one batch also suppress each
			// other within 20 s.
			if (currentPick != null && Math.abs(currentPick.on / 1000.0 - ct) < 20.0) {
				continue;
			}
			RtsPick pck = new RtsPick();
			pck.id = id(ct);
			pck.setChannelLocator(cl);
			pck.on = (long) (ct * 1000.0);
			pck.time_max = (long) (ct * 1000.0);
			pck.amp_max = pd.amplitude;
			pck.snr = pd.amplitude;
			// -1 marks the mb stage as not yet measured for process_pending.
			pck.amp_mb = -1.0;
			pck.freqBand = pd.name;
			pck.timestamp = System.currentTimeMillis() / 1000.0;
			pending.put(pck.id, pck);
			currentPick = pck;
			process_pick(pck);
		}
		// Clears trigger data so the same picks are not returned with the next record.
		for (int i = 0; i < model.nfilter; i++)
			model.fp5[i].clearTriggerPickData();
	}

	private void trigger_OFF(double t) {
		RtsPick trg = currentPick;
		// off is stored in seconds, while on is stored in milliseconds.
		trg.off = t;
		trg.timestamp = System.currentTimeMillis() / 1000.0;
		process_pick(trg);
	}

	/**
	 * The same pick object is sent again each time a field is filled, so receivers see its
	 * successive states.
	 */
	public void process_pick(RtsPick pck) {
		PickLogger.logger.info(pck);
		rtsPickSender.send(pck);
	}

	/**
	 * Packs the sample index of the peak absolute value into re and the peak itself into im.
	 */
	private Complex measure_ampl(double[] tmp, int st, int len) {
		double[] tmp1 = ArrayMath.abs(tmp);
		int imax = find_max(tmp1, st, len);
		double amax = tmp1[imax];
		return new Complex(imax, amax);
	}

	/**
	 * Uses a 60 s window that starts 15 s before onset. It removes the mean, applies the WWSSN
	 * short-period velocity response, and searches 30 s starting 1 s before onset.
	 */
	private void det_amp_mb(String key) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0 - 15.0, 60); // 事件前15s
		if (m == null)
			return; // 当ring buffer中最老记录比15s还新时返回
		double[] trc = m.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));
		FFTFilter.WWSSN_SP_VEL.apply(trc, m.getSampleRate());
		m.setData(trc);
		double t0 = trg.on / 1000.0 - 1.0;
		Complex c = measure_ampl(trc, (int) (14 * m.getSampleRate()), (int) (30 * m.getSampleRate())); // 事件前1s至事件后29s
		double imax = c.re();
		double amax = c.im();
		int max_idx = (int) Math.round(imax);
		double[] par = LocationMath.measurePeriod(trc, max_idx, 0, trc.length, m.getSampleRate(), ArrayMath.mean(trc));
		trg.amp_mb = amax / gain;
		// t0 - 14 equals the window start. At 50 Hz, an imax of 1000 is 20 s in, which is 5 s
		// after onset.
		double tmax = t0 - 14 + imax / m.getSampleRate();
		trg.time_mb = (long) (tmax * 1000.0);
		if (Double.isNaN(par[0]))
			trg.peri_mb = -1.0;
		else
			trg.peri_mb = par[0];
		m = null;
		trc = null;
		par = null;
	}

	/**
	 * Uses a 120 s window that starts 60 s before onset. Everything up to 1 s before onset is
	 * treated as noise, and its mean is removed from the trace. At 50 Hz, noise covers 2950
	 * samples, and the search covers samples 2950 to 4499.
	 */
	private void det_amp_mb_bb(String key) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0 - 60.0, 120); // 事件前60s
		// 当ring
		// buffer中最老记录比60s还新时返回
		if (m == null)
			return;
		double dt_min = -1.0;
		int i0 = (int) ((60.0 + dt_min) * m.getSampleRate());
		double[] trc = m.getData();
		double[] noise = new double[i0];// 事件前1s之前的59s噪声用来计算SNR
		System.arraycopy(trc, 0, noise, 0, i0);
		double navg = ArrayMath.mean(noise);
		trc = ArrayMath.add(trc, -navg);
		m.setData(trc);
		noise = ArrayMath.add(noise, -navg);
		Complex c = measure_ampl(trc, (int) ((60.0 + dt_min) * m.getSampleRate()), (int) ((30.0 - dt_min) * m.getSampleRate())); // 事件前1s至事件后30s
		double imax = c.re();
		double amax = c.im();
		// The peak time is stored even when the SNR test below rejects the amplitude.
		trg.time_mb_bb = (long) (trg.on + (imax / m.getSampleRate() - 60.0) * 1000.0); // 时刻记录
		if (amax / ArrayMath.max(ArrayMath.abs(noise)) < 3.0) { // 最大值小于噪声最大值3倍
			trg.amp_mb_bb = -1.0;
			return;
		}

		trg.amp_mb_bb = amax / gain;
		if (trg.amp_mb_bb < 1.0e-8) {
			logger.warn(trg.id + " amp to small: amax=" + amax);
			trg.amp_mb_bb = -1.0;
			return;
		}

		trc = null;
		noise = null;
		m = null;
	}

	/**
	 * Uses a window of len seconds that starts 15 s before onset and applies the Wood-Anderson
	 * velocity response. Dividing by gain turns the counts into the stored amplitude.
	 */
	private void det_amp_ml(String key, int len) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0 - 15.0, len); // 事件前15s
		if (m == null)
			return;
		double[] trc = m.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));
		FFTFilter.WoodAnderson_VEL.apply(trc, m.getSampleRate());
		m.setData(trc);
		// The search runs from 1 s before onset for 120 s, inside a 150 s window; an earlier
		// stage's window of len s ends at its age, and so does the search.
		Complex c = measure_ampl(trc, (int) (14 * m.getSampleRate()), (int) (Math.min(120, len - 14) * m.getSampleRate())); // 事件前1s到事件后119s
		double tmax = c.re();
		double amax = c.im();
		trg.amp_ml = 1.0 * amax / gain;
		// The window start plus the peak offset gives time_ml as epoch milliseconds.
		// process_pending then overwrites it with a stage marker.
		trg.time_ml = (long) ((trg.on / 1000.0 - 15.0 + tmax / m.getSampleRate()) * 1000.0);
		m = null;
		trc = null;
	}

	private void det_pol(String key) {
	}

	/**
	 * 判断两个记录是否连续
	 */
	private boolean consecutive(MiniSeedRecord m1, MiniSeedRecord m2, double time_tolerance) {
		if (m1 == null || m2 == null)
			return false;
		if (!m1.getChannelLocatorKey().equals(m2.getChannelLocatorKey()))
			return false;
		double dt = m2.getStartTime() - m1.getEndTime();
		if (dt < 0 || dt > time_tolerance)
			return false;
		if (m1.getSampleRate() != m2.getSampleRate())
			return false;
		return true;
	}

	/**
	 * 填补较短间隙
	 */
	private double[] fill_small_gap(MiniSeedRecord m1, MiniSeedRecord m2) {
		int idx = m1.getData().length - 1;
		int last = m1.getData()[idx]; // last data point before gap
		int next = m2.getData()[0]; // next data point after gap
		double dt = m2.getStartTime() - m1.getEndTime();
		int ngap = (int) Math.round(dt * m2.getSampleRate()); // gap的采样点数
		double[] dgap = new double[ngap + m2.getNumSamples()];
		for (int i = 1; i < ngap + 1; i++)
			dgap[i - 1] = last + (next - last) * i * 1.0 / (ngap + 1);
		for (int i = ngap; i < dgap.length; i++)
			dgap[i] = m2.getData()[i - ngap];
		return dgap;
	}

	/**
	 * Takes the rate detect has just stored in evt. Clearing lastRecord makes the filter warm-up
	 * run again on the next record.
	 */
	private void reset() {
		srate = (int) evt.getSampleRate(chan);
		int nchn = evt.getChanOrder(cl.getNetCode(), cl.getStationCode()).length;
		model.filter[1] = DummyFilter.getButterFilter(srate, nchn, p.filterType, p.order, p.fp1, p.fp2)[0];
		lastRecord = null;
		for (int i = 0; i < model.nfilter; i++)
			model.fp5[i].reset();
	}

	/**
	 * Logs a warning when the response normalization at the calibration period lies outside 0.9 to
	 * 1.1. gain, which divides every measured amplitude, is the channel's calibration factor.
	 */
	private void calcGain(EvtData e) {
		Complex zero[] = e.getZero(chan);
		Complex pole[] = e.getPole(chan);
		double A0 = e.getScaleFactor(chan);
		double freq = e.getCalper(chan);
		double norm = FFTFilter.normalf(zero, pole, A0, freq);
		if (norm < 0.9 || norm > 1.1) {
			logger.warn(cl + " emulate norm factor:" + norm);
			norm = 1.0;
			logger.warn(cl + " check pole & zero");
		}
		gain = e.getCalibFactor(chan);
	}

	/**
	 * Parallel arrays indexed by slot. A null filter means the picker in that slot gets raw
	 * samples.
	 */
	private static class Model {
		public final int nfilter = 2;

		public FilterPicker5[] fp5 = new FilterPicker5[nfilter];
		public Filter[] filter = new Filter[nfilter];
	}

	public RingBuffer getRingBuf() {
		return ringBuf;
	}

	public void setRingBuf(RingBuffer ringBuf) {
		this.ringBuf = ringBuf;
	}

	public boolean isStrongMotion() {
		return strongMotion;
	}

	public void setStrongMotion(boolean strongMotion) {
		this.strongMotion = strongMotion;
	}

	public void setRtsPickSender(RtsPickSender sender) {
		rtsPickSender = sender;
	}
}
