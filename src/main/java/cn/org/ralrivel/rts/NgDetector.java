/*
 * Detects seismic arrivals on one channel of a miniSEED stream, sends each one out as a pick, and
 * then refines that pick with amplitude measurements over the following minutes. feed takes only
 * records whose channel key matches and skips calibration records. It passes the data to detect,
 * which keeps filter, STA/LTA and FilterPicker5 state across records, rebuilds that state on a
 * sample-rate change or a long gap, and interpolates moderate gaps. A trigger onset creates a pick
 * in the pending table, and the maximum ratio and the trigger end update and resend it. After each
 * record, process_pending measures magnitudes from the ring buffer at fixed delays after onset, so
 * setRingBuf and setRtsPickSender must be called before data arrives.
 */
package cn.org.ralrivel.rts;

import JSci.maths.ArrayMath;
import JSci.util.ArrayCaster;

import cn.org.ralrivel.rts.amplitude.RtsSMDetector;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.location.LocationMath;
import cn.org.ralrivel.seis.picker.AICPicker;
import cn.org.ralrivel.seis.picker.FilterPicker5;
import cn.org.ralrivel.seis.picker.PickData;
import cn.org.ralrivel.seis.picker.TimeDomainException;
import cn.org.ralrivel.signal.FFTFilter;
import cn.org.ralrivel.signal.Filter;
import cn.org.ralrivel.signal.Numeric;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class NgDetector implements Detector {
	static Logger logger = Logger.getLogger(NgDetector.class);
	private EvtData evt;
	private Model model = new Model();
	/**
	 * Seconds added to every trigger time. The constructor and reset round it to whole samples: at
	 * 25 Hz, -0.9 s is -22.5 samples, which Math.round makes -22, giving -0.88 s.
	 */
	private double tcorr = -0.9;
	private static final int MAX_WAIT = 10;
	/**
	 * Onset time of the trigger still in progress, or null when none is. trgWin holds the STA/LTA
	 * ratios since that onset and can span several records.
	 */
	private Double t_on = null;
	private Vector<Double> trgWin = new Vector<Double>(1024);
	private MiniSeedRecord lastRecord;
	private RtsPick currentPick = null;
	/**
	 * Picks awaiting magnitude work, keyed by their label. A second pick with the same millisecond
	 * and channel replaces the first.
	 */
	private Hashtable<String, RtsPick> pending = new Hashtable<String, RtsPick>();
	private RingBuffer ringBuf;
	private ChannelLocator cl;
	private String key;
	private int chan;
	private int srate = 50;
	private double gain = 1.0;
	double K = 3.0;
	NgDetectorParam p;
	private boolean demo = false;
	private boolean strongMotion = false;
	private RtsPickSender rtsPickSender;

	public NgDetector(EvtData event, ChannelLocator cl, int chan,
			NgDetectorParam p) {
		super();
		this.evt = event;
		this.cl = cl;
		this.key = cl.toString();
		this.chan = chan;
		this.p = p;
		calcGain(evt);

		srate = (int) Math.round(evt.getSampleRate(chan));
		int nchn = evt.getChanOrder(cl.getNetCode(), cl.getStationCode()).length;
		model.stalta = new GFZStaLta();
		// These 2 s/100 s settings hold only until the first record, because detect calls reset on
		// it and reset re-initializes from p.
		model.stalta.init(srate * 2, srate * 100, srate * 100, 3.0, 1.0, 1.0);
		model.filter = DummyFilter.getButterFilter(srate, nchn, p.filterType,
				p.order, p.fp1, p.fp2);
		model.fp5 = new FilterPicker5(10.0, 10.0, 10.0, 0.5, 5.0);
		model.fp5.setOnlyOnePick(false);
		try {
			model.fp5.setUseMemory(true);
		} catch (TimeDomainException e) {
			logger.warn(e.getMessage(), e);
		}

		// Same whole-sample rounding of tcorr that reset repeats after each rate change.
		int np = (int) Math.round(tcorr * srate);
		tcorr = (np * 1.0) / srate;
	}

	/**
	 * 设置STA/LTA,Butterworth滤波器参数
	 * 
	 * @param p
	 */
	public void setStaLtaParam(NgDetectorParam p) {
		// Window lengths in p are in seconds and become sample counts at the current rate.
		K = p.q_on;
		this.p = p;
		model.stalta.init((int) (srate * p.nsta), (int) (srate * p.nlta),
				(int) (srate * p.ndead), p.q_on, p.q_off, p.bleed);

		int nchn = evt.getChanOrder(cl.getNetCode(), cl.getStationCode()).length;
		model.filter = DummyFilter.getButterFilter(srate, nchn, p.filterType,
				p.order, p.fp1, p.fp2);
	}

	private long currentTime = 0;

	/**
	 * 每半分钟打印一次处理状态日志
	 * 
	 * @param m
	 */
	private void printProcessStatus(MiniSeedRecord m) {
		// Logs at most once every 30 s of wall-clock time.
		if (System.currentTimeMillis() > currentTime + 30 * 1000) {
			logger.info("Processing " + m);
			currentTime = System.currentTimeMillis();
		}
	}

	/**
	 * 在线状态发送
	 * 
	 * @param cl
	 * @param online
	 * @param ct
	 */
	public void sendOnlinePick(ChannelLocator cl, int online, double ct) {
		// This status pick goes straight to process_pick and never enters pending, so no
		// magnitudes are measured for it. The "~" band marks it.
		RtsPick pck = new RtsPick();
		pck.id = _label(ct);
		pck.online = online;
		pck.setChannelLocator(cl);
		pck.on = (long) (ct * 1000);
		pck.freqBand = "~";

		process_pick(pck);
		String status = pck.online > 0 ? "online" : "offline";
		logger.info(String.format("%s is %s now.", pck.id, status));
	}

	/**
	 * 处理收到的记录
	 * 
	 * @param m
	 */
	public void feed(MiniSeedRecord m) {
		// Records for other channels are ignored, so one stream can feed many detectors.
		if (!m.getChannelLocatorKey().equals(key))
			return;

		if (logger.isDebugEnabled()) {
			printProcessStatus(m);
		}

		// Calibration records neither reach detect nor advance process_pending, and lastRecord
		// keeps its old value.
		if (m.getCaliFlag() != 0)
			return;

		// 开始检测
		detect(m);

		// 拾取后处理
		double now = m.getEndTime();
		// Stage delays for pending picks run on data time, the record end, not on wall-clock time.
		process_pending(now);
	}

	/**
	 * 拾取后处理
	 * 
	 * @param now
	 */
	private void process_pending(double now) {
		// lazy delete
		List<String> todelete = new LinkedList<String>();

		// Each pick passes through stages by dt, its age in seconds after onset. The
		// local-magnitude checks go from the longest threshold down and stop at the first match,
		// so each call runs at most one of them. A pick first seen at dt 130 with time_ml 0 gets
		// the 135 s window and skips the 105 s and 75 s stages.
		for (String key : pending.keySet()) {
			RtsPick trg = pending.get(key);
			double dt = now - trg.on / 1000.0;

			/*
			 * 1. 体波震级
			 */
			if (dt > 45.0 && trg.amp_mb <= 0) {
				det_amp_mb(key);

				det_pol(key);

				if (trg.amp_mb > 0) {
					trg.timestamp = System.currentTimeMillis() / 1000.0;
					process_pick(trg);
				}
			}

			/*
			 * 宽频带体波震级
			 */
			if (dt > 45.0 && trg.amp_mb_bb == null) {
				det_amp_mb_bb(key);
				if (trg.amp_mb_bb != null && trg.amp_mb_bb > 0) {
					trg.timestamp = System.currentTimeMillis() / 1000.0;
					process_pick(trg);
				}
			}

			/*
			 * 强震参数
			 */
			if (dt > 90 && strongMotion && trg.rtsSM == null) {
				RtsSMDetector rtsSMDet = new RtsSMDetector();
				rtsSMDet.detectRtsSM(ringBuf, cl, trg);
				if (trg.rtsSM != null) {
					trg.timestamp = System.currentTimeMillis() / 1000.0;
					process_pick(trg);
				}
			}

			/*
			 * 3. ML震级
			 */
			if (dt > 150.0 && trg.amp_ml == null) {
				det_amp_ml(key, 150);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);

				todelete.add(key);
				continue;
			}
			// time_ml doubles as the stage marker here, overwriting the absolute time set by
			// det_amp_ml. amp_ml goes back to null so the final stage's null test still holds.
			if (dt > 120.0 && trg.time_ml < 120) {
				det_amp_ml(key, 135);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				trg.time_ml = 120;
				trg.amp_ml = null;
				continue;
			}
			if (dt > 90.0 && trg.time_ml < 90) {
				det_amp_ml(key, 105);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				trg.time_ml = 90;
				trg.amp_ml = null;
				continue;
			}

			if (dt > 60.0 && trg.time_ml < 60) {
				det_amp_ml(key, 75);
				trg.timestamp = System.currentTimeMillis() / 1000.0;
				if (trg.amp_ml != null)
					process_pick(trg);
				trg.time_ml = 60;
				trg.amp_ml = null;
				continue;
			}
		}

		// lazy delete
		for (String key : todelete) {
			pending.remove(key);
		}
		if (pending.size() > 512)
			logger.info(cl + " pending size: " + pending.size());
	}

	/**
	 * 对记录进行检测
	 * 
	 * @param m
	 */
	private void detect(MiniSeedRecord m) {
		// d may be replaced below by an array holding interpolated gap samples ahead of the
		// record.
		double[] d = ArrayCaster.toDouble(m.getData());
		// Each reset path first stores the new rate in evt, because reset reads the rate back from
		// evt.
		if (lastRecord == null) {
			srate = (int) Math.round(m.getSampleRate());
			evt.setSampleRate(chan, srate);
			reset();
		} else if (srate != ((int) Math.round(m.getSampleRate()))) {
			srate = (int) Math.round(m.getSampleRate());
			evt.setSampleRate(chan, srate);
			reset();
		} else if (!consecutive(lastRecord, m, 2.5)) {
			// 记录不连续处理
			double dt = m.getStartTime() - lastRecord.getEndTime();
			// Gaps up to 2.5 s count as consecutive and pass through unfilled. Larger ones are
			// filled up to 4.5 s worth of samples (225 at 50 Hz); beyond that the state is
			// rebuilt.
			int ngap = (int) Math.round(dt * srate);
			int ngap_max = (int) (srate * 4.5);
			if (ngap > ngap_max) {
				srate = (int) Math.round(m.getSampleRate());
				evt.setSampleRate(chan, srate);
				reset();
			} else if (ngap > 0) {
				d = fill_small_gap(lastRecord, m);
			}

			// 与上一记录重叠不到60秒的记录直接跳过
			if (dt < 0 && Math.abs(dt) < 60) {
				return;
			}
		}

		// 第一次做，做余弦切削
		if (lastRecord == null) {
			int n = (int) (m.getSampleRate() * 1000);
			double[] taper = new double[n];
			double med = ArrayMath.median(d);
			for (int i = 0; i < n; i++) {
				taper[i] = 0.5 * (1 - Math.cos(i * Math.PI / n)) * med;
			}
			double[] tr = model.filter[0].filter(taper);
			tr[0] = 0;
			tr = null;
			taper = null;
		}
		lastRecord = m;
		// d starts with the samples filled into a small gap: its times count from the first of them.
		double start = m.getStartTime() - (d.length - m.getNumSamples()) * 1.0 / srate;

		// 存储决策前的状态
		int old_state = 0;
		// The trigger state at the end of the previous record becomes trig[0], so an ON or OFF on
		// the first sample of this record is still seen.
		if (model.stalta.state() > 0)
			old_state = 1;

		/*
		 * STA/LTA触发算法
		 */
		double[] firDat = model.filter[0].filter(d);
		model.status = new GFZStaLta.Status(firDat.length);
		model.stalta.apply(firDat.length, firDat, model.status);

		// FilterPicker5 works on the unfiltered samples. trigger_ON uses its picks to refine onset
		// times.
		model.fp5.apply(1.0 / srate, d);
		// 释放决策计算资源
		d = null;
		firDat = null;

		// 没有触发且前一次没有触发，无需作后面的决策
		if (ArrayMath.mass(model.status.on) == 0 && old_state == 0) {
			return;
		}

		/*
		 * 触发决策过程
		 */
		int[] trig = new int[model.status.len + 1];
		trig[0] = old_state;
		System.arraycopy(model.status.on, 0, trig, 1, trig.length - 1);
		// 计算STA/LTA比,用于后面的最大值查找
		double[] q = new double[model.status.len];
		for (int i = 0; i < q.length; i++) {
			q[i] = model.status.sta[i] / model.status.lta[i];
		}

		int i0 = 0;
		// For a continuing trigger, i0 becomes minus the number of stored ratios, so i - i0 counts
		// samples since onset across records. With 300 stored, sample 200 here is 500 samples
		// after onset.
		if (t_on != null) { // 上一次触发仍在进行，继续记录比值
			i0 = -trgWin.size();
			for (int i = 0; i < q.length; i++) {
				trgWin.add(q[i]);
			}
		}

		// Ten seconds in samples, rounded: 500 at 50 Hz.
		int wait_max_n = (int) (MAX_WAIT * m.getSampleRate() + 0.5);

		for (int i = 0; i < model.status.len; i++) {
			int diff = trig[i + 1] - trig[i];
			if (diff == 1) {
				// ON
				double t = start + (i * 1.0) / srate + tcorr;
				// 清空上一次的最大比
				trgWin.clear();
				for (int j = i; j < q.length; j++) {
					trgWin.add(q[j]);
				}
				t_on = t;
				i0 = i;
				trigger_ON(start, t);
			}

			// 等待最大等待时间后计算记录中最大比值
			if (t_on != null && (i - i0) == wait_max_n) {
				double[] tmp = new double[Math.min(wait_max_n, trgWin.size())];
				for (int j = 0; j < tmp.length; j++) {
					tmp[j] = Math.abs(trgWin.get(j));
				}
				// find max
				int imax = find_max(tmp, 0, tmp.length);
				double amax = tmp[imax];
				double tmax = t_on + imax / m.getSampleRate();
				trigger_MAX(tmax, amax);
				tmp = null;
			}

			if (diff == -1) {
				// OFF
				double t = start + (i * 1.0) / srate + tcorr;

				// OFF之前没有进行过取值
				if ((i - i0) < wait_max_n) {
					double[] tmp = new double[Math.min(i - i0, trgWin.size())];
					for (int j = 0; j < tmp.length; j++) {
						tmp[j] = Math.abs(trgWin.get(j));
					}
					// find max
					int imax = find_max(tmp, 0, tmp.length);
					double amax = tmp[imax];
					double tmax = t_on + imax / m.getSampleRate();
					trigger_MAX(tmax, amax);
					tmp = null;
				}

				trigger_OFF(t);
				// Clearing t_on stops later records from appending ratios to trgWin.
				t_on = null;
			}
		}

		// 释放决策过程的资源
		trig = null;
		q = null;
	}

	/**
	 * Returns the index of the first largest value in [st, st+len), since ties keep the earlier
	 * index, and returns st when len is 0.
	 */
	private int find_max(double[] d, int st, int len) {
		int max = st;
		for (int i = st; i < st + len; i++) {
			if (d[max] < d[i])
				max = i;
		}
		return max;
	}

	/**
	 * 计算拾取ID
	 * 
	 * @param t
	 *            给定时间
	 * @return ID
	 */
	private String _label(double t) {
		// Millisecond local-time stamp plus channel key. It serves as the pick id and the key in
		// pending.
		long ms = (long) (t * 1000);
		return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$s",
				new Date(ms), key);
	}

	/**
	 * 检测到触发开始时的动作
	 * 
	 * @param offset
	 *            数据起始时间 (of a filled gap, if any)
	 * @param t
	 *            触发确认时间
	 */
	private void trigger_ON(double offset, double t) {
		double ct = t; // 拾取时间
		Double best_t = null;
		double min = Double.MAX_VALUE;
		// The pick nearest to t wins, before or after it. A pick's time is the midpoint of its
		// two indices, measured from the start of the data.
		for (PickData pd : model.fp5.getPickData()) {
			double fp5_t = offset + (pd.indices[0] + pd.indices[1]) / 2.0
					/ srate;
			if (Math.abs(t - fp5_t) < min) {
				min = Math.abs(t - fp5_t);
				best_t = fp5_t;
			}
		}

		if (best_t != null) { // 使用fp5计算的更精确的on时间
			ct = best_t;
		}

		String id = _label(ct);
		RtsPick pck = new RtsPick();
		pck.id = id;
		pck.setChannelLocator(cl);
		pck.on = (long) (ct * 1000);
		// freqBand records the source of the onset time: fp5 when a FilterPicker5 pick was used,
		// otherwise the filter band.
		if (best_t == null)
			pck.freqBand = p.fp1 + "~" + p.fp2;
		else
			pck.freqBand = "fp5";
		// -1 marks the body-wave amplitude as not yet measured, which process_pending tests.
		// time_mb is overwritten with the absolute time once it is measured.
		pck.amp_mb = -1.0;
		pck.peri_mb = 0.5;
		pck.time_mb = System.currentTimeMillis();
		pck.timestamp = System.currentTimeMillis() / 1000.0;
		pending.put(id, pck);
		// trigger_MAX and trigger_OFF update this pick through currentPick.
		currentPick = pck;
	}

	/**
	 * 检测到触发结束时的动作
	 * 
	 * @param t
	 *            触发结束时间
	 */
	private void trigger_OFF(double t) {
		RtsPick trg = currentPick;
		trg.off = t;
		trg.timestamp = System.currentTimeMillis() / 1000.0;
		currentPick = null;
		// The pick is sent again, now with its end time, and stays in pending for magnitude work.
		process_pick(trg);

		// Drops this trigger's FilterPicker5 picks so that the next onset's nearest-pick search
		// does not use them.
		model.fp5.clearTriggerPickData();
	}

	/**
	 * 更新最大值
	 * 
	 * @param t
	 *            最大值时间
	 * @param amp
	 *            STA/LTA比值
	 */
	private void trigger_MAX(double t, double amp) {
		RtsPick trg = currentPick;
		trg.time_max = (long) (t * 1000);
		trg.amp_max = amp;
		trg.timestamp = System.currentTimeMillis() / 1000.0;
		// Each update resends the whole pick with a new timestamp, so one pick can be sent several
		// times.
		process_pick(trg);
	}

	public void process_pick(RtsPick pck) {
		PickLogger.logger.info(pck);
		rtsPickSender.send(pck);
	}

	/**
	 * 测量最大值
	 * 
	 * @param tmp
	 *            波形
	 * @param st
	 *            最大值搜索起始位置
	 * @param len
	 *            长度
	 * @return 第一个值为最大值采样位置, 第二个值为测量最大值
	 */
	private Complex measure_ampl(double[] tmp, int st, int len) {
		// The index goes in the real part and the absolute amplitude in the imaginary part.
		double[] tmp1 = ArrayMath.abs(tmp);
		int imax = find_max(tmp1, st, len);
		double amax = tmp1[imax];
		return new Complex(imax, amax);
	}

	/**
	 * 计算体波震级
	 * 
	 * @param key
	 */
	private void det_amp_mb(String key) {
		RtsPick trg = pending.get(key);
		// The window starts 15 s before onset. The search starts 14 s in (1 s before onset) and
		// lasts 30 s: at 50 Hz, st 700 and len 1500.
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0
				- 15.0, 60);
		if (m == null)
			return;

		double[] trc = m.getData();
		// remove mean
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));
		FFTFilter.WWSSN_SP_VEL.apply(trc, m.getSampleRate());
		m.setData(trc);
		double t0 = trg.on / 1000.0 - 1;
		Complex c = measure_ampl(trc, (int) (14 * m.getSampleRate()),
				(int) (30 * m.getSampleRate()));
		double imax = c.re();
		double amax = c.im();
		int max_idx = (int) Math.round(imax);
		double[] par = LocationMath.measurePeriod(trc, max_idx, 0, trc.length,
				m.getSampleRate(), ArrayMath.mean(trc));

		// Amplitudes are divided by the channel calibration factor from calcGain.
		trg.amp_mb = amax / gain;
		// Equals onset - 15 s + imax/rate, the absolute time of the peak within the window.
		double tmax = t0 - 14.0 + imax / m.getSampleRate();
		trg.time_mb = (long) (tmax * 1000);
		if (Double.isNaN(par[0]))
			trg.peri_mb = -1.0;
		else
			trg.peri_mb = par[0];
		m = null;
		trc = null;
		par = null;
	}

	/**
	 * 计算宽频带体波震级
	 * 
	 * @param key
	 */
	private void det_amp_mb_bb(String key) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0
				- 60.0, 120);
		if (m == null)
			return;

		double dt_min = -1.0;
		// With dt_min -1 the first 59 s form the noise sample. Their mean is removed from the
		// whole trace, and the peak is searched over the next 31 s.
		int i0 = (int) ((60 + dt_min) * m.getSampleRate());
		double[] trc = m.getData();
		double[] noise = new double[i0];
		System.arraycopy(trc, 0, noise, 0, i0);
		double navg = ArrayMath.mean(noise);
		trc = ArrayMath.add(trc, -navg);
		m.setData(trc);
		noise = ArrayMath.add(noise, -navg);

		Complex c = measure_ampl(trc, (int) ((60 + dt_min) * m
				.getSampleRate()), (int) ((30 - dt_min) * m.getSampleRate()));
		double imax = c.re();
		double amax = c.im();

		trg.time_mb_bb = (long) (trg.on + ((imax / m.getSampleRate()) - 60) * 1000);
		// Below 3 times the peak absolute noise, the value is marked -1. Example: noise peak 100
		// and amax 250 give 2.5, so it is rejected.
		if ((amax / ArrayMath.max(ArrayMath.abs(noise))) < 3.0) {
			trg.amp_mb_bb = -1.0;
			return;
		}
		trg.amp_mb_bb = amax / gain;

		if (trg.amp_mb_bb < 1e-8) {
			logger.warn(trg.id + " amp to small: amax=" + amax);
			trg.amp_mb_bb = -1.0;
			return;
		}
		m = null;
		trc = null;
		noise = null;
	}

	/**
	 * 计算局部震级
	 * 
	 * @param key
	 */
	private void det_amp_ml(String key, int len) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0
				- 15.0, len);
		if (m == null)
			return;

		// remove mean
		double[] trc = m.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));
		FFTFilter.WoodAnderson_VEL.apply(trc, m.getSampleRate());
		m.setData(trc);

		// The search starts 1 s before onset and lasts len-14 s, capped at 120 s: 61 s for len 75
		// and 120 s for len 150.
		Complex c = measure_ampl(trc, (int) (14 * m.getSampleRate()),
				(int) (Math.min(120, len - 14) * m.getSampleRate()));
		double tmax = c.re();
		double amax = c.im();

		// 局部震级振幅
		trg.amp_ml = 1 * amax / gain;

		// 把时间修订为绝对时间
		trg.time_ml = (long) ((trg.on / 1000.0 - 15.0 + tmax
				/ m.getSampleRate()) * 1000);

		m = null;
		trc = null;
	}

	private void det_pol(String key) {

	}

	/**
	 * 用AIC拾取修正触发时间
	 * 
	 * @param key
	 */
	public void aic_picker(String key) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0
				- 10.0, 15);
		if (m == null)
			return;

		// remove mean
		double[] trc = m.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));

		// AIC looks over a 15 s window starting 10 s before onset. -1 leaves the onset unchanged,
		// and otherwise the onset moves to the window start plus idx samples.
		int idx = AICPicker.pick(trc, 0, trc.length);
		if (idx != -1) {
			trg.on = (long) ((trg.on / 1000.0 - 10.0 + idx / m.getSampleRate()) * 1000);
			logger.info("AIC found offset: " + new Date(trg.on));
		}
		trc = null;
	}

	/**
	 * 计算准确时间
	 * 
	 * @param key
	 */
	public void measure_exact_time(String key) {
		RtsPick trg = pending.get(key);
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on / 1000.0
				- 1.0 - 20.0, 40);
		if (m == null)
			return;

		double[] trc = m.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc)); // remove mean
		FFTFilter.WWSSN_SP_VEL.apply(trc, m.getSampleRate());

		trc = Numeric.envelopeRC(trc, m.getSampleRate(), 1.0);
		m.setData(trc);

		double atime = m.getStartTime() - 1.0;
		m.cut(-20.0, 40.0, atime);
		double[] env = m.getData();
		atime = m.getStartTime();
		// Noise RMS is taken over envelope samples ending 5 s before the onset.
		int noi = (int) ((trg.on / 1000.0 - 5.0 - atime) * m.getSampleRate());
		double rms = 0.0;
		for (int i = 0; i < noi; i++)
			rms += env[i] * env[i];

		rms = Math.sqrt(rms / noi);
		// The search starts 0.5 s before the onset and steps back while the envelope exceeds the
		// noise RMS. It then keeps stepping back while the envelope keeps falling and stays above
		// half the RMS.
		int ion = (int) ((trg.on / 1000.0 - 0.5 - atime) * m.getSampleRate());
		double rms2 = rms / 2;
		while (env[ion] > rms)
			ion--;
		while (env[ion] > env[ion - 1] && env[ion] > rms2)
			ion--;

		trg.on = (long) ((atime + ion / m.getSampleRate()) * 1000);
		m = null;
		trc = null;
	}

	/**
	 * 判断两个记录是否是连续的
	 * 
	 * @param m1
	 *            记录1
	 * @param m2
	 *            记录2
	 * @param time_tolerance
	 *            允许的最大间隔时间
	 * @return true 连续的记录, false 间隔的记录
	 */
	private boolean consecutive(MiniSeedRecord m1, MiniSeedRecord m2,
			double time_tolerance) {
		// Only records with the same key, a gap between 0 and the tolerance, and equal sample
		// rates count as consecutive.
		if (m1 == null || m2 == null)
			return false;

		if (!m1.getChannelLocatorKey().equals(m2.getChannelLocatorKey()))
			return false;

		// 判断间隔时间
		double dt = m2.getStartTime() - m1.getEndTime();
		if (dt < 0)
			return false;
		if (dt > time_tolerance)
			return false;

		// 判断采样间隔
		if (m1.getSampleRate() != m2.getSampleRate())
			return false;

		return true;
	}

	/**
	 * 填充缝隙
	 * 
	 * @param m1
	 *            记录1
	 * @param m2
	 *            记录2
	 * @return 连接后的值缝隙处填充
	 */
	private double[] fill_small_gap(MiniSeedRecord m1, MiniSeedRecord m2) {
		// The missing points lie on a straight line between m1's last sample and m2's first. With
		// last 10, next 40 and ngap 2, the fill is 20 and 30, followed by m2's data.
		int idx = m1.getData().length - 1;
		int last = m1.getData()[idx];
		int next = m2.getData()[0];

		double dt = m2.getStartTime() - m1.getEndTime();
		int ngap = (int) Math.round(dt * m2.getSampleRate());
		double[] dgap = new double[ngap + m2.getNumSamples()];

		// 最前面ngap个位置被填写为插值，最后的数据为原始的m2数据
		// ngap个缺失的点, ngap + 1个区间
		for (int i = 1; i < ngap + 1; i++) {
			dgap[i - 1] = last + (next - last) * i * 1.0 / (ngap + 1);
		}
		for (int i = ngap; i < dgap.length; i++) {
			dgap[i] = m2.getData()[i - ngap];
		}
		return dgap;
	}

	/**
	 * 重置状态
	 */
	private void reset() {
		// Relies on the caller having just stored the new rate in evt.
		srate = (int) evt.getSampleRate(chan);
		int nchn = evt.getChanOrder(cl.getNetCode(), cl.getStationCode()).length;
		model.stalta = new GFZStaLta();
		model.stalta.setDemo(demo);
		model.stalta.init((int) (srate * p.nsta), (int) (srate * p.nlta),
				(int) (srate * p.ndead), p.q_on, p.q_off, p.bleed);

		model.filter = DummyFilter.getButterFilter(srate, nchn, p.filterType,
				p.order, p.fp1, p.fp2);
		// A null lastRecord makes detect prime the new filter before the next data.
		lastRecord = null;
		model.fp5.reset();
		int np = (int) Math.round(tcorr * srate);
		tcorr = (np * 1.0) / srate;
	}

	/**
	 * Processing state that reset replaces as a whole.
	 */
	private static class Model {
		// STA/LTA核心bean
		public FilterPicker5 fp5;
		public GFZStaLta stalta;
		public Filter[] filter;
		public GFZStaLta.Status status;
	}

	/**
	 * 计算仪器灵敏度
	 * 
	 * @param event
	 */
	private void calcGain(EvtData event) {
		Complex[] zero = event.getZero(chan);
		Complex[] pole = event.getPole(chan);
		double A0 = event.getScaleFactor(chan);
		double freq = event.getCalper(chan);
		double norm = FFTFilter.normalf(zero, pole, A0, freq);
		// A response normalization from poles and zeros outside 0.9–1.1 only produces warnings.
		// The gain used for amplitudes is the calibration factor.
		if (norm < 0.9 || norm > 1.1) {
			logger.warn(cl + " emulate norm factor:" + norm);
			norm = 1.0;
			logger.warn(cl + " check pole & zero");
		}
		gain = event.getCalibFactor(chan);
	}

	public RingBuffer getRingBuf() {
		return ringBuf;
	}

	public void setRingBuf(RingBuffer ringBuf) {
		this.ringBuf = ringBuf;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
		// reset passes the flag again to each new STA/LTA instance.
		model.stalta.setDemo(demo);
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
