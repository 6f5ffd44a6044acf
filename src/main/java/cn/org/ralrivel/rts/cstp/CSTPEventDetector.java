/*
 * Takes data frames, turns each into a miniSEED record and keeps only the non-calibration records
 * of its own network.station. For channels 0 to 2, updatePeaks filters each record into
 * acceleration, velocity, displacement and three response spectra and keeps their peaks. On
 * channel 0, detect also runs STA/LTA and FilterPicker on a separately filtered copy,
 * interpolating over short gaps and restarting after long ones. A rising edge creates a
 * TriggerInfoPacket, and a falling edge or 80 s of trigger closes it. While the packet is open,
 * peaks and intensity are merged into it and sent to the CSTPProcessor, which must be set first.
 */
package cn.org.ralrivel.rts.cstp;

import JSci.maths.ArrayMath;
import JSci.util.ArrayCaster;

import cn.org.ralrivel.rts.Detector;
import cn.org.ralrivel.rts.DummyFilter;
import cn.org.ralrivel.rts.GFZStaLta;
import cn.org.ralrivel.rts.NgDetectorParam;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.picker.FilterPicker5;
import cn.org.ralrivel.seis.picker.PickData;
import cn.org.ralrivel.seis.picker.TimeDomainException;
import cn.org.ralrivel.signal.AbstractFilter;
import cn.org.ralrivel.signal.seismograph.ChinaIntensity;
import cn.org.ralrivel.signal.seismograph.IntFilter;
import cn.org.ralrivel.signal.seismograph.WAFilter;
import cn.org.ralrivel.sss.port.DataFrame;
import cn.org.ralrivel.sss.port.cstp.TriggerInfoPacket;
import cn.org.ralrivel.sss.port.event.DataFrameEvent;
import cn.org.ralrivel.sss.port.event.DataFrameEventListener;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 台站事件检测器：对三分量数据做STA/LTA触发检测，计算峰值与烈度并生成触发信息包。
 */
public class CSTPEventDetector implements Detector, DataFrameEventListener {

	/**
	 * 检测所需的STA/LTA、滤波器、峰值等状态。
	 * 每个通道使用各自的滤波器实例。
	 */
	private static class Model {
		public GFZStaLta stalta;
		public GFZStaLta.Status status;
		public AbstractFilter[][] filter;			// 第一个是通道，0.1.2,第二个是滤波器的类型
		/**
		 * Only rows 0 to 2 are written, since SHZ records return early; the columns hold the peaks
		 * of acceleration, velocity, displacement and the three spectra in that order, for the
		 * latest record of that channel only.
		 */
		public double[][] max = new double[4][6];	// 第一维是通道 第二维是峰值
		/**
		 * Running maximum of the gain-divided vector sum over channels 0 to 2; trigger_ON,
		 * trigger_OFF and reset set it back to zero, as they do vel3.
		 */
		public double acc3;							// 合成加速度
		public double vel3;							// 合成速度
		public double[][] acc = new double[3][];	// 存储每个通道的加速度
		public double[][] vel = new double[3][];	// 存储每个通道的速度
		public double[][] dis = new double[3][];	// 存储每个通道的位移
		public FilterPicker5 fp5;					// FilterPicker拾取器
	}

	/**
	 * 记录器。
	 */
	static Logger logger = Logger.getLogger(CSTPEventDetector.class);
	/**
	 * 检测超时，80s。
	 */
	private static final int MAX_WAIT = 80;
	/**
	 * 网络.台站。
	 */
	private String netSta;
	/**
	 * 通道数。
	 */
	private int nchan;
	/**
	 * 采样率。
	 */
	private int srate = 100;
	/**
	 * 增益。
	 */
	private double[] gain;
	/**
	 * 模型。
	 */
	private Model model = new Model();
	/**
	 * 时间改正。
	 */
	private double tcorr = -0.9;
	/**
	 * 开启时间。
	 */
	private Double t_on = null;
	/**
	 * 检测数据容器。
	 */
	private Vector<Double> trgWin = new Vector<Double>(1024);
	/**
	 * 最新的mseed。
	 */
	private MiniSeedRecord lastRecord;
	/**
	 * 当前触发信息包，未触发时为空。
	 */
	private TriggerInfoPacket currentPick = null;
	/**
	 * 探测器参数。
	 */
	private NgDetectorParam p;
	/**
	 * 上次打印处理状态的时间。
	 */
	private long currentTime = 0;

	/**
	 * 是否是演示模式。
	 */
	private boolean demo = false;

	/**
	 * 执行器。
	 */
	private CSTPProcessor cstpProcessor;

	/**
	 * updatePeaks indexes filters and gain at channels 0 to 2, so nchan and gain.length must be at
	 * least 3. The STA/LTA settings built here are replaced by reset from p when the first record
	 * arrives.
	 */
	public CSTPEventDetector(String net, String sta, int nchan, double[] gain, NgDetectorParam p) {
		this.netSta = net + "." + sta;
		this.nchan = nchan;
		this.gain = gain;
		this.p = p;
		model.stalta = new GFZStaLta();
		model.stalta.init(srate * 2, srate * 100, srate * 100, 3, 1, 0);
		model.filter = new AbstractFilter[nchan][7];
		for (int i = 0; i < nchan; ++i) {
			model.filter[i][0] = DummyFilter.buildIntensityFilter(srate);
			model.filter[i][1] = new IntFilter(srate, 1, 0.998);
			model.filter[i][2] = new IntFilter(srate, 1, 0.998);
			model.filter[i][3] = WAFilter.buildFilter("RST03", "LG", 1);
			model.filter[i][4] = WAFilter.buildFilter("RST10", "LG", 1);
			model.filter[i][5] = WAFilter.buildFilter("RST30", "LG", 1);
			model.filter[i][6] = DummyFilter.buildIntensityFilter(srate);
		}

		model.fp5 = new FilterPicker5(10, 10, 10, 0.4, 5);
		model.fp5.setOnlyOnePick(false);
		try {
			model.fp5.setUseMemory(true);
		} catch (TimeDomainException e1) {
			logger.warn(e1.getMessage(), e1);
		}
		// Rounds the correction to whole samples: at 100 Hz, -0.9 s stays -0.9; at 25 Hz, -22.5
		// rounds to -22, giving -0.88 s.
		int np = (int) Math.round(tcorr * srate);
		tcorr = (np + 0.0) / srate;
	}

	public void setCstpProcessor(CSTPProcessor cstpProcessor) {
		this.cstpProcessor = cstpProcessor;
	}

	/**
	 * 设置触发比率 阈值。
	 * @param q_on
	 */
	public void setTriggerRatio(double q_on) {
		// Changes only the current STA/LTA object; reset, which runs on the first record and after
		// long gaps, rebuilds it from p.q_on and drops this value.
		model.stalta.setTriggerRatio(q_on);
	}

	/**
	 * 设置探测器参数和滤波器参数。
	 * @param p 探测器参数。
	 */
	public void setStaLtaParam(NgDetectorParam p) {
		// Builds the windows from the current srate, so a call made before the first record uses
		// 100 Hz until reset rebuilds them at the record's rate; p is kept for later resets.
		this.p = p;
		model.stalta.init((int) (srate * p.nsta), (int) (srate * p.nlta), (int) (srate * p.ndead), p.q_on, p.q_off,
				p.bleed);
		for (int i = 0; i < nchan; ++i) {
			model.filter[i][0] = DummyFilter.buildIntensityFilter(srate);
			model.filter[i][1] = new IntFilter(srate, 1, 0.998);
			model.filter[i][2] = new IntFilter(srate, 1, 0.998);
			model.filter[i][3] = WAFilter.buildFilter("RST03", "LG", 1);
			model.filter[i][4] = WAFilter.buildFilter("RST10", "LG", 1);
			model.filter[i][5] = WAFilter.buildFilter("RST30", "LG", 1);
			model.filter[i][6] = DummyFilter.buildIntensityFilter(srate);
		}
	}

	/**
	 * 日志打印
	 * @param m  mseed
	 */
	private void printProcessStatus(final MiniSeedRecord m) {
		// Logs at most once every 30 s; feed calls this only when debug logging is on.
		if(System.currentTimeMillis()>(currentTime+30*1000)) {
			logger.info("Processing "+m);
			currentTime = System.currentTimeMillis();
		}
	}

	public void sendOnlinePick(ChannelLocator cl,int online,double ms_time)
	{
	}

	/**
	 * 是否已经触发。
	 */
	public boolean isTriggerOn() {
		if(currentPick!=null)
			return true;
		else
			return false;
	}

	/**
	 * @param m  mseed
	 */
	public void feed(final MiniSeedRecord m) {
		String ns = m.getNetwork() + "." + m.getStation();
		if (!ns.equals(netSta)) return;

		if(logger.isDebugEnabled()) 
			printProcessStatus(m);
		// Records with a nonzero calibration flag are neither filtered nor detected, so they leave
		// no gap check behind.
		if (m.getCaliFlag()!=0) return;

		detect(m);
	}

	/**
	 * 处理一个报文：计算该通道的加速度、速度、位移及反应谱峰值；
	 * 已触发时更新并发送触发信息包。
	 * @param m  待测mseed
	 */
	private void updatePeaks(MiniSeedRecord m) {
		// SHZ is tested first because it also ends in neither E nor N; any other code not ending
		// in E or N falls to channel 0.
		int ch = 0;
		if (m.getChannel().endsWith("SHZ")) ch = 3;
		else if (m.getChannel().endsWith("E")) ch = 1;
		else if (m.getChannel().endsWith("N")) ch = 2;
		else ch = 0;
		if (ch == 3) return;
		double[] d = ArrayCaster.toDouble(m.getData());

		int len = d.length;

		// Per channel, slot 0 gives acceleration, slots 1 and 2 integrate it to velocity and
		// displacement, and slots 3 to 5 give the response spectra from the acceleration, free of
		// the data's offset. Slot 6, a second acceleration filter, feeds only the STA/LTA in detect.
		model.acc[ch] = model.filter[ch][0].filter(d);
		model.vel[ch] = model.filter[ch][1].filter(model.acc[ch]);
		model.dis[ch] = model.filter[ch][2].filter(model.vel[ch]);

		double[] psa03 = model.filter[ch][3].filter(model.acc[ch]);
		double[] psa10 = model.filter[ch][4].filter(model.acc[ch]);
		double[] psa30 = model.filter[ch][5].filter(model.acc[ch]);

		model.max[ch][0] = find_abs_max(model.acc[ch], 0, len);
		model.max[ch][1] = find_abs_max(model.vel[ch], 0, len);
		model.max[ch][2] = find_abs_max(model.dis[ch], 0, len);
		model.max[ch][3] = find_abs_max(psa03, 0, len);
		model.max[ch][4] = find_abs_max(psa10, 0, len);
		model.max[ch][5] = find_abs_max(psa30, 0, len);

		// The combined peaks are computed only on channel 0, once channels 1 and 2 have records,
		// over the samples that all three latest arrays hold.
		if (ch == 0 && model.acc[1] != null && model.acc[2] != null) {
			// Each component is divided by its own gain before squaring; with gain-divided
			// accelerations 3, 4 and 0 the sample gives sqrt(9+16+0) = 5.
			for (int i = 0; i < Math.min(len, Math.min(model.acc[1].length, model.acc[2].length)); ++i) {
				double a = model.acc[0][i] / gain[0] * model.acc[0][i] / gain[0];
				a += model.acc[1][i] / gain[1] * model.acc[1][i] / gain[1];
				a += model.acc[2][i] / gain[2] * model.acc[2][i] / gain[2];
				a = Math.sqrt(a);
				if (model.acc3 < a) model.acc3 = a;

				double v = model.vel[0][i] / gain[0] * model.vel[0][i] / gain[0];
				v += model.vel[1][i] / gain[1] * model.vel[1][i] / gain[1];
				v += model.vel[2][i] / gain[2] * model.vel[2][i] / gain[2];
				v = Math.sqrt(v);
				if (model.vel3 < v) model.vel3 = v;
			}
		}
		// 报文跨越整秒时才发送触发信息包
		long st = (long) (m.getStartTime() * 1000);
		long ed = (long) (m.getEndTime() * 1000);
		// Compares whole seconds of start and end: 12.3 to 12.8 s gives 0 and sends nothing, while
		// 12.6 to 13.1 s gives 1.
		boolean crossesSecond = ((ed / 1000) - (st / 1000)) > 0;
		// currentPick reflects earlier records, since detect calls this method before running
		// STA/LTA on the same record.
		if (currentPick != null && ch == 0 && crossesSecond) {
			TriggerInfoPacket ti = currentPick;
			// Acceleration and velocity peaks are scaled by 1000 and displacement by 1000000,
			// while all spectra use 1000; a peak of 5.0 with gain 2.5 gives 5.0*1000/2.5 = 2000.
			// Packet fields only ever grow.
			int[] scale = { 1000, 1000, 1000000 };
			for (int i = 0; i < 3; ++i) {
				int val = (int) (model.max[0][i] * scale[i] / gain[0]);
				if (ti.udAvd[i] < val) ti.udAvd[i] = val;
				val = (int) (model.max[1][i] * scale[i] / gain[1]);
				if (ti.ewAvd[i] < val) ti.ewAvd[i] = val;
				val = (int) (model.max[2][i] * scale[i] / gain[2]);
				if (ti.nsAvd[i] < val) ti.nsAvd[i] = val;

				val = (int) (model.max[0][3 + i] * scale[0] / gain[0]);
				if (ti.udPsa[i] < val) ti.udPsa[i] = val;
				val = (int) (model.max[1][3 + i] * scale[0] / gain[1]);
				if (ti.ewPsa[i] < val) ti.ewPsa[i] = val;
				val = (int) (model.max[2][3 + i] * scale[0] / gain[2]);
				if (ti.nsPsa[i] < val) ti.nsPsa[i] = val;
			}
			logger.info("acc3=" + model.acc3 + ", vel3=" + model.vel3);
			// The intensity is stored times ten as a short, so 6.3 becomes 63.
			short intensity = (short) (ChinaIntensity.getIntensity(model.acc3, model.vel3) * 10);
			if (ti.intensity < intensity) ti.intensity = intensity;

			// Difference between this record's end time and the packet's st field, cut to a short.
			ti.st1 = (short) (m.getEndTime() - ti.st);
			process_pick(ti);
		}
	}

	/**
	 * 检测。
	 * @param m
	 */
	private void detect(final MiniSeedRecord m) {
		int ch = 0;
		if (m.getChannel().endsWith("SHZ")) ch = 3;
		else if (m.getChannel().endsWith("E")) ch = 1;
		else if (m.getChannel().endsWith("N")) ch = 2;
		else ch = 0;
		if (ch == 3) return;

		// Peaks are updated for all three channels, and before the STA/LTA, so detection state
		// seen there is the one left by earlier records.
		updatePeaks(m);

		// 只对一个通道计算STA/LTA
		if (ch != 0) return;

		double[] d = ArrayCaster.toDouble(m.getData());
		//首次送点还没有初时化
		if (lastRecord == null) {
			// The sample rate comes from the first record; reset then rebuilds the STA/LTA windows
			// and filters at that rate.
			srate = (int) Math.round(m.getSampleRate());
			reset();
		}
		// 如果连续，直接处理；否则检查间隙。
		else if (consecutive(lastRecord, m, 2.5)) {

		} else {

			// Reached when the gap is negative, over 2.5 s, or the channel key or rate differs. An
			// overlap of under 60 s later returns without touching lastRecord, while larger
			// overlaps are processed as usual.
			double dt = m.getStartTime() - lastRecord.getEndTime();
			int ngap = (int) Math.round(dt * srate);
			// At 100 Hz the limit is 450 samples: a 3 s gap (300 samples) is interpolated, a 5 s
			// gap (500) restarts everything.
			int ngap_max = (int) (srate * 4.5);
			//间隙大于最大gap时重新初始化
			if (ngap > ngap_max) { // 重新开始计算
				srate = (int) Math.round(m.getSampleRate());
				reset();
			}
			//求出间隙补点数据
			else if (ngap > 0) {
				d = fill_small_gap(lastRecord, m);
			}
			//与上一包重叠且在60s以内，视为数据覆盖，不检测
			if (dt < 0.0 && Math.abs(dt) < 60.0) return;
		}
		// 首个报文：用中位数构造的余弦渐变序列预热滤波器。
		if (lastRecord == null) {
			// 1000 s of samples, 100000 at 100 Hz. The ramp climbs from 0 to the median so the
			// filters start near the data level; their output is thrown away.
			int n = (int) (m.getSampleRate() * 1.0 * 1000);
			double[] taper = new double[n];
			double med = ArrayMath.median(d); //求中位数。
			for (int i=0; i<n; ++i) {
				taper[i] = (1 - Math.cos(i * Math.PI / n)) * .5 * med;
			}
			//临时滤波
			double[] tr = model.filter[ch][0].filter(taper);
			model.filter[ch][6].filter(taper);
			tr[0]= 0;
			tr=null;
			taper = null;
		}
		// Updated only after the overlap check, so a skipped record never becomes the reference
		// for the next gap test.
		lastRecord = m;
		// 记录本报文之前的触发状态
		int old_state = 0; 
		// The state before this record becomes trig[0], so edges that fall on a record boundary
		// are still detected.
		if (model.stalta.state() > 0) old_state = 1;

		int len = d.length;
		// Time of d[0]: after a filled gap, d starts with the gap's samples.
		double t0 = m.getStartTime() - (len - m.getNumSamples()) / (double) srate;
		double[] fdat = model.filter[ch][6].filter(d);//过滤后的原始数据
		model.status = new GFZStaLta.Status(len);

		// 主要计算在这一句
		model.stalta.apply(len, fdat, model.status);
		// FilterPicker sees the same filtered samples; trigger_ON reads its picks to place the
		// onset and polarity.
		model.fp5.apply(1.0 / srate, fdat);
		d=null;
		// 本报文无触发且之前也未触发，直接返回
		if (ArrayMath.mass(model.status.on)==0 && old_state==0) return;

		// Differences of neighbours give the edges: with old_state 1 and on[0] = 0, sample 0
		// yields -1 and closes the trigger.
		int[] trig = new int[model.status.len+1];
		trig[0] = old_state;
		System.arraycopy(model.status.on, 0, trig, 1, (trig.length)-1);
		double[] q = new double[model.status.len];
		for (int i=0; i<q.length; ++i) {
			q[i] = model.status.sta[i]/model.status.lta[i];
		}


		
		// 触发起点的样本索引。
		int i0 = 0;
		// 如果处于有事件触发状态；
		if (t_on != null) {
			// 向容器中放置数据；
			i0 = -trgWin.size();
			// With i0 = -trgWin.size(), i - i0 counts samples since the onset across records: an
			// onset at sample 40 of 100 leaves 60 entries, so sample 0 of the next record is 60
			// samples in.
			for (int i=0; i<q.length; ++i) {
				trgWin.add(q[i]);
			}
		}

		// At 100 Hz the next statement gives 80*100 = 8000 samples.
		int wait_max_n=2000000000;
		// 触发持续的最大样本数
		wait_max_n=(int)(MAX_WAIT*m.getSampleRate()+0.5);

		for (int i=0; i<model.status.len; ++i) {
			int diff = trig[i+1] - trig[i];
			// 触发上升沿
			if (diff == 1) {
				// Edge times include the whole-sample correction tcorr.
				double t = t0 + (i + .0) / srate + tcorr;
				trgWin.clear();
				for (int j=i; j<q.length; ++j) {
					trgWin.add(q[j]);
				}
				t_on = t;
				i0 = i;
				trigger_ON(t0, t, q[i]);
			}
			// 超过最大等待时间（80秒）则关闭触发
			if (t_on != null && (i - i0) == wait_max_n) {
				// Only the exact count closes the trigger here; the STA/LTA stays on, so its later
				// falling edge calls trigger_OFF again with no packet, and a new trigger needs a
				// fresh rising edge.
				double t = t0 + (i + .0) / srate + tcorr;
				trigger_OFF(t);
				logger.info("Trigger_OFF by MAX_WAIT.");
			}
			// 触发下降沿
			if (diff == -1) {
				double t = t0 + (i + .0) / srate + tcorr;
				trigger_OFF(t);
			}
		}
		trig = null;
		q = null;

	}

	/**
	 * 寻找峰值。
	 * @param d 原始数据
	 * @param st 起始索引
	 * @param len 数据长度。
	 * @return 峰值。
	 */
	private double find_abs_max(final double[] d, final int st, final int len) {
		//以起始点为初值
		double max = Math.abs(d[st]);
		//从st开始，共计算len个点
		for (int i=st; i<(st+len); ++i) {
			// The range st to st+len-1 must lie inside d; an empty array throws at the first read
			// even with len 0.
			if (max<Math.abs(d[i])) max = Math.abs(d[i]);
		}
		return max;
	}

	/**
	 * 事件触发。
	 * @param t_start 开始时间。
	 * @param t 时间。
	 * @param q
	 */
	private void trigger_ON(final double t_start, final double t, final double q) {
		double ct = t;

		Double best_t = null;
		double min = Double.MAX_VALUE;
		short pol = 0;
		// 用FilterPicker的拾取结果修正到时并取得初动极性

		for (PickData pd : model.fp5.getPickData()) {
			// A pick's time is the midpoint of its two indices, counted from t_start, the time of
			// the current d[0].
			double fp5_t = t_start + (pd.indices[0] + pd.indices[1]) / 2.0 / srate;
			// Keeps the pick nearest to t, before or after it.
			if (Math.abs(t - fp5_t) < min) {
				min = Math.abs(t - fp5_t);
				best_t = fp5_t;
				pol = (short)pd.polarity;
			}
		}
		if (best_t != null) ct = best_t;
		// Splits milliseconds: ct = 1234.5678 s gives st = 1234567, so 1234 whole seconds and 567
		// ms.
		long st = (long) (ct * 1000);
		short st_ms = (short) (st % 1000);
		// The STA/LTA ratio is stored times 100, so 3.47 becomes 347; t is cut to a short.
		TriggerInfoPacket ti = new TriggerInfoPacket(0, netSta, (int)(st/1000), st_ms, (short)t, (int)(q*100), pol);
		currentPick = ti;
		// The combined peaks, and so the intensity, count from the trigger on.
		model.acc3 = 0;
		model.vel3 = 0;
		logger.info("Trigger ON: "+ti);
	}

	/**
	 * 事件关闭。
	 * @param t
	 */
	private void trigger_OFF(final double t) {
		// Clears the open packet and onset time, so updatePeaks stops sending, and drops
		// FilterPicker's trigger picks so they cannot place a later onset.
		logger.info("Trigger OFF: "+currentPick);
		currentPick = null;
		t_on = null;

		model.fp5.clearTriggerPickData();
		model.acc3 = 0;
		model.vel3 = 0;
	}

	public void process_pick(final TriggerInfoPacket ti) {
		logger.info(ti);
		// Needs setCstpProcessor to have been called before the first trigger.
		cstpProcessor.add(ti.toBytes());
	}


	/**
	 * @param m1
	 * @param m2
	 * @param time_tolerance
	 * @return 是否连续。
	 */
	private boolean consecutive(final MiniSeedRecord m1, final MiniSeedRecord m2, final double time_tolerance) {
		// Consecutive means same channel key and sample rate, and m2 starting between 0 and
		// time_tolerance seconds after m1 ends.
		if (m1==null || m2==null) return false;
		if (!m1.getChannelLocatorKey().equals(m2.getChannelLocatorKey())) return false;
		double dt = m2.getStartTime() - m1.getEndTime();
		if (dt<0.0 || dt>time_tolerance) return false;
		if (m1.getSampleRate()!=m2.getSampleRate()) return false;
		return true;
	}

	/**
	 * 填充空挡。
	 * @param m1
	 * @param m2
	 * @return 全补齐的数据。
	 */
	private double[] fill_small_gap(final MiniSeedRecord m1,final MiniSeedRecord m2) {
		int idx = m1.getData().length-1;
		int last = (m1.getData()[idx]);
		int next = (m2.getData()[0]);
		double dt = m2.getStartTime() - m1.getEndTime();
		
		// With last sample 0, next sample 30 and ngap 2, the gap gets 10 and 20; interpolation
		// never repeats either end value.
		int ngap = (int)Math.round(dt*m2.getSampleRate());
		double[] dgap = new double[ngap+m2.getNumSamples()];
		// 间隙部分线性插值，其后接m2的数据
		for (int i=1; i<ngap+1; ++i) {
			dgap[i-1] = last+(next-last)*i*1.0/(ngap+1);
		}
		// The first loop fills indices 0 to ngap-1, and this one copies m2's samples after them.
		for (int i=ngap; i<dgap.length; ++i) {
			dgap[i] = m2.getData()[i-ngap];
		}
		return dgap;
	}

	/**
	 * 重置滤波器。
	 */
	private void reset() {
		// Rebuilds STA/LTA and all filters from p at the current srate and clears lastRecord, so
		// detect warms up the channel-0 filters again. t_on and currentPick are left as they are.
		model.stalta = new GFZStaLta();
		model.stalta.setDemo(demo);
		model.stalta.init((int)(srate*p.nsta), (int)(srate*p.nlta), (int)(srate*p.ndead), p.q_on, p.q_off, p.bleed);
		for (int i=0; i<nchan; ++i) {

			model.filter[i][0] = DummyFilter.buildIntensityFilter(srate);
			model.filter[i][1] = new IntFilter(srate, 1, 0.998);
			model.filter[i][2] = new IntFilter(srate, 1, 0.998);
			model.filter[i][3] = WAFilter.buildFilter("RST03", "LG", 1);
			model.filter[i][4] = WAFilter.buildFilter("RST10", "LG", 1);
			model.filter[i][5] = WAFilter.buildFilter("RST30", "LG", 1);
			model.filter[i][6] = DummyFilter.buildIntensityFilter(srate);
		}
		lastRecord = null;
		model.fp5.reset();
		int np = (int) Math.round(tcorr * srate);
		tcorr = (np + .0) / srate;
		//合成加速度与合成速度峰值清零
		model.acc3 = 0;
		model.vel3 = 0;
	}

	public boolean isDemo() {
		return demo;
	} 

	public void setDemo(boolean demo) {
		this.demo = demo;
		// Also applied in reset, so the flag survives when the STA/LTA object is rebuilt.
		model.stalta.setDemo(demo);
	}

	@Override
	public void dataFrameEvent(DataFrameEvent e) {
        // Frames are fed in order, each through feed's station and calibration filters.
        for (DataFrame df:e.getValue()) {
        	feed(df.toMiniSeedRecord());
        }
	}
}
