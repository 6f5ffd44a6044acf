/*
 * Measures strong-motion peaks for a triggered channel. A 150 s window around the trigger is
 * demeaned and scaled by the channel gain, and its peak acceleration is taken. The trace is then
 * filtered and integrated to give peak velocity, and the same steps again give peak displacement,
 * each peak timed in absolute seconds. An intensity is derived and the RtsSM result is attached to
 * the RtsPick passed in. All data and calibration come from the ring buffer and its EvtData.
 */
package cn.org.ralrivel.rts.amplitude;

import JSci.maths.ArrayMath;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.rts.RingBuffer;
import cn.org.ralrivel.rts.RtsPick;
import cn.org.ralrivel.rts.RtsSM;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.signal.ButterFilter;
import cn.org.ralrivel.signal.Filter;
import cn.org.ralrivel.signal.Numeric;
import cn.org.ralrivel.signal.NumericProcess;
import cn.org.ralrivel.signal.seismograph.ChinaIntensity;
import cn.org.ralrivel.signal.seismograph.MMIntensity;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import org.apache.log4j.Logger;

public class RtsSMDetector extends AbstractAmplitudeDetector {

	static Logger logger = Logger.getLogger(RtsSMDetector.class);
	private static final String magType = "SM";

	/**
	 * 烈度计算
	 * @param ringBuf
	 * @param cl 通道
	 * @param trg 将结果记录于trg中
	 */
	public void detectRtsSM(RingBuffer ringBuf, ChannelLocator cl, RtsPick trg) {
		RtsSM rtsSM = new RtsSM();
		EvtData evt = ringBuf.getEvt();
		int chan;
		double gain, amax, imax;
		chan = evt.getChanOrder(cl);
		// This is the channel calibration factor scaled by 1e7/980; the trace is divided by it
		// below, and the horizontal channels are scaled the same way.
		gain = evt.getCalibFactor(chan) * 1e7 / 980d;
		// The window starts 60 s before the trigger time (trg.on is in milliseconds) and runs for
		// 150 s; if it is not available, trg is left unchanged.
		MiniSeedRecordDouble m = ringBuf.getTimeWindow(cl, trg.on/1000d-60, 150); // 60 to 90
		if (m == null) {
			return;
		}
		double dt_min = -1;
		// With dt_min = -1, the noise segment is the first 59 s of the window (for example 5900
		// samples at 100 Hz), ending 1 s before the trigger. Its mean is the offset removed from
		// the whole trace.
		int i0 = (int) ((60+dt_min) * m.getSampleRate());
		double[] trc = m.getData();
		double[] noise = new double[i0];
		System.arraycopy(trc, 0, noise, 0, i0);
		double navg = ArrayMath.mean(noise);
		logger.info("cl=" + cl + "noise mean: " + navg + ", gain=" + gain);
		trc = ArrayMath.add(trc, -navg);
		trc = ArrayMath.scalarMultiply(1/gain, trc);
		m.setData(trc);
		// Peaks are searched from sample 59·rate to 91·rate, that is, from 1 s before to 31 s
		// after the trigger. re() is the peak's sample index and im() is its amplitude.
		Complex c = measure_ampl(trc, (int) ((60+dt_min) * m.getSampleRate()), (int) ((90-dt_min) * m.getSampleRate()));
		imax = c.re();
		amax = c.im();
		// The sample index is converted back to absolute seconds; for example, index 6500 at 100
		// Hz gives on + 5 s.
		rtsSM.time_acc_max = trg.on / 1000d + (imax/m.getSampleRate()-60);
		rtsSM.acc_max = amax;
		// Gaps are filled linearly and the trace is tapered over 5 s of samples before band-pass
		// filtering. Trapezoidal integration with step 1/rate then turns acceleration into
		// velocity.
		Numeric.linearFillGaps(trc);
		Numeric.taper(trc, trc.length, (int)m.getSampleRate() * 5);
		Filter[] selectFilter = ButterFilter.getButterFilter(m.getSampleRate(), 1, "BP", 5, 0.05, m.getSampleRate() / 2.0);
		trc = Filter.filter(selectFilter[0].getNumCoef(), selectFilter[0].getDenCoef(), trc);
		trc = NumericProcess.trapezium(trc, 1.0/m.getSampleRate());
		c = measure_ampl(trc, (int) ((60+dt_min) * m.getSampleRate()), (int) ((90-dt_min) * m.getSampleRate()));
		imax = c.re();
		amax = c.im();
		rtsSM.time_vel_max = trg.on / 1000d + (imax/m.getSampleRate()-60);
		rtsSM.vel_max = amax;
		// The same fill, taper, filter and integrate chain is applied to the velocity trace,
		// giving displacement over the same search range.
		Numeric.linearFillGaps(trc);
		Numeric.taper(trc, trc.length, (int)m.getSampleRate() * 5);
		selectFilter = ButterFilter.getButterFilter(m.getSampleRate(), 1, "BP", 5, 0.05, m.getSampleRate() / 2.0);
		trc = Filter.filter(selectFilter[0].getNumCoef(), selectFilter[0].getDenCoef(), trc);
		trc = NumericProcess.trapezium(trc, 1.0/m.getSampleRate());
		c = measure_ampl(trc, (int) ((60+dt_min) * m.getSampleRate()), (int) ((90-dt_min) * m.getSampleRate()));
		imax = c.re();
		amax = c.im();
		rtsSM.time_dis_max = trg.on / 1000d + (imax/m.getSampleRate()-60);
		rtsSM.dis_max = amax;
		// The horizontal channels share the first two letters of this channel's code, ending in E
		// and N, and each is scaled by its own calibration factor.
		String ch2 = cl.getChanCode().substring(0, 2);
		ChannelLocator ew = new ChannelLocator(cl.getNetCode(), cl.getStationCode(), cl.getLocID(), ch2 + "E");
		MiniSeedRecordDouble m1 = ringBuf.getTimeWindow(ew, trg.on/1000d - 60, 150); // 60 to 90
		ChannelLocator ns = new ChannelLocator(cl.getNetCode(), cl.getStationCode(), cl.getLocID(), ch2 + "N");
		MiniSeedRecordDouble m2 = ringBuf.getTimeWindow(ns, trg.on/1000d - 60, 150); // 60 to 90
		if (m1 != null && m2 != null) {
			MMIntensity mmi = new MMIntensity();
			int chan_ns = evt.getChanOrder(ns);
			double gain_ns = evt.getCalibFactor(chan_ns) * 1e7 / 980d;
			double d_ns[] = ArrayMath.scalarMultiply(1/gain_ns, m2.getData());
			int chan_ew = evt.getChanOrder(ew);
			double gain_ew = evt.getCalibFactor(chan_ew) * 1e7 / 980d;
			double d_ew[] = ArrayMath.scalarMultiply(1/gain_ew, m1.getData());
			mmi.setInputAcc(d_ns, d_ew, m1.getSampleRate());
			rtsSM.sm = mmi.getMMI();
		}
		// The intensity is derived from the peak acceleration and peak velocity measured above.
		rtsSM.sm = ChinaIntensity.getIntensity0(rtsSM.acc_max, rtsSM.vel_max);
		logger.info(String.format("csm=%d, acc=%.2f, vel=%.2f, dis=%.2f",
				rtsSM.sm, rtsSM.acc_max, rtsSM.vel_max, rtsSM.dis_max));
		// The result is delivered only by attaching it to trg.
		trg.rtsSM = rtsSM;
	}


	@Override
	public StationMagnitude feed(RingBuffer ringBuf, Catalog c, MiniSeedRecord m) {
		boolean exist = isExistStationMagnitude(m, c, magType);
		if (exist) {
			return null;
		}
		Phase phs = findPhase(m, c, "P");
		if (phs == null) {
			return null;
		}
		Pick pck = phs.getPick();
		if (pck == null) {
			return null;
		}
		return null;
	}

}
