/*
 * Computes a Tsuboi-style Mw station magnitude for one catalog from the P-to-S interval on the
 * incoming record's channel. feed rejects the record if the magnitude already exists, if there is
 * no P phase or pick, if the distance is outside 3–105°, or if the record arrives too early or too
 * late relative to the P and theoretical S times. It then takes a window from the ring buffer
 * beginning just before P, gets an amplitude and Mwp from MwTsuboi, and wraps them in a
 * StationAmplitude and a StationMagnitude appended to the catalog. The three gap fields set the
 * window edges and the lateness limits.
 */
package cn.org.ralrivel.rts.amplitude;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.entity.StationAmplitude;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.rts.RingBuffer;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.location.MwTsuboi;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 计算 Tsuboi 简易快速震级
 *
 */
public class AmplitudeMwTsuboiDetector extends AbstractAmplitudeDetector {

	static Logger logger = Logger.getLogger(AmplitudeMwTsuboiDetector.class);

	private static final String magType = "Mw";

	/**
	 * Seconds of pre-P data: the window begins 5 s before the P time, and the same span, converted
	 * to samples, is passed as the taper length.
	 */
	double prePPhaseGap = 5;// 以P波到时为振幅计算端点
	/**
	 * Seconds allowed after the theoretical S time; a record starting later than S + 10 s is
	 * skipped.
	 */
	double preSPhaseGap = 10;
	/**
	 * Upper bound in seconds on the window length after P, and the latest record start, measured
	 * from P, that is still processed.
	 */
	double shortTimeCalc = 160;

	@Override
	public StationMagnitude feed(RingBuffer ringBuf, Catalog c, MiniSeedRecord m) {
		EvtData evt = ringBuf.getEvt();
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
		double delta = phs.getDistance() / 111.19;
		if (delta < 3.0 || delta > 105.0) {
			return null;
		}
		double now = m.getEndTime();
		double mstart = m.getStartTime();
		// The record must end at least 38 s after the pick time, which is converted from
		// milliseconds to seconds.
		if (now < (pck.getFullPickTime().getTime()/1000d) + 38.0) {
			return null;
		}
		double gain, amp_mtsuboi, mwp_tsuboi;
		ChannelLocator cl = new ChannelLocator(m.getNetwork(), m.getStation(), m.getLocID(), m.getChannel());
		int chan = evt.getChanOrder(cl);
		gain = evt.getCalibFactor(chan);
		double on = phs.getFullPhaseTime().getTime() / 1000d;
		if (mstart > on + shortTimeCalc) {// 起始位置超过P波到时后的计算时长
			return null;
		}
		// The theoretical S arrival is the origin time in seconds plus the travel time for phases
		// "s,S" at this distance and the catalog depth.
		double saTime = c.getFullOriginTime().getTime()/1000d
				+ evt.getTheoreticTravelTime("s,S", delta, c.getDepth());
		if (mstart > saTime + preSPhaseGap) {// 起始位置超过S波到时10秒
			return null;
		}
		// The window stops at S or at 160 s, whichever comes first: S − P = 100 s gives a length
		// of 100, while S − P = 200 s is capped at 160.
		double length = Math.min(shortTimeCalc, saTime - on);// 截止于S波到时
		double pct = 0.1;
		MiniSeedRecordDouble mrd = ringBuf.getTimeWindow(cl, on - prePPhaseGap, on - prePPhaseGap + length+prePPhaseGap-preSPhaseGap);
		// No buffered data for the window means nothing is produced for this record.
		if (mrd == null) {
			return null;
		}
		int srate = (int) m.getSampleRate();
		amp_mtsuboi= MwTsuboi.computeAmp(mrd.getData(), srate, gain, (int)(prePPhaseGap * srate), delta, pct);
		mwp_tsuboi = MwTsuboi.computeMwp(amp_mtsuboi, delta);
		logger.debug(String.format("Calc Mwp(Tsuboi): gain=%.3f, delta=%.1f, rms=%.3f, Mwp=%.1f", gain, delta, amp_mtsuboi, mwp_tsuboi));
		long time_mwp_tsuboi = (long) (on * 1000);
		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType(magType);
		sa.setAmplitudeValue((float)amp_mtsuboi);
		sa.setPeroidValue(-1);
		sa.setPeroidUsed(0);
		sa.setPeroidError(-1);
		sa.setTimeWindowReference(new Date(time_mwp_tsuboi));
		sa.setTimeWindowReferenceFrac(0);
		sa.setTimeWindowBegin(0);
		// The window end stored is the length actually used, not the 160 s cap.
		sa.setTimeWindowEnd((float)length);
		sa.setTimeWindowUsed(1);
		sa.setCreateTime(new Date());
		sa.setCreateTimeFrac(0);
		sa.setPick(pck);
		sa.setId(StationAmplitude.buildId(sa));
		StationMagnitude sm = new StationMagnitude();
		sm.setCatalog(c);
		c.getStationMagnitudes().add(sm);
		sm.setStationAmplitude(sa);
		sm.setId(StationMagnitude.buildId(sm));
		return sm;
	}

}
