/*
 * Computes an Mw station magnitude for one catalog from the P arrival on the incoming record's
 * channel. feed first rejects the record if the magnitude already exists, if there is no P phase
 * or pick, if the distance is outside 20–80°, or if too little time has passed. Otherwise it cuts
 * a tapered three-minute window from the ring buffer and passes it to MwNishimae, which returns an
 * amplitude and an Mwp. The result is wrapped in a StationAmplitude and a StationMagnitude linked
 * to the catalog.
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
import cn.org.ralrivel.seis.location.MwNishimae;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 计算 Mwp 大震矩震级
 *
 */
public class AmplitudeMwNishimaeDetector extends AbstractAmplitudeDetector {

	static Logger logger = Logger.getLogger(AmplitudeMwNishimaeDetector.class);
	private static final String magType = "Mw";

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
		// Phase distance is in km, and dividing by 111.19 km per degree gives epicentral degrees;
		// for example 3000 km gives about 27.0°, which passes the 20–80° band.
		double delta = phs.getDistance() / 111.19;
		if (delta < 20.0 || delta > 80.0) {
			return null;
		}
		double now = m.getEndTime();
		// The pick time is converted from milliseconds to seconds, and the record must end at
		// least 180 s after it so the whole three-minute window is buffered.
		if (now < (pck.getFullPickTime().getTime() / 1000d) + 180.0) {
			return null;
		}
		double gain, amp_mwp_nishimae, mwp_nishimae;
		ChannelLocator cl = new ChannelLocator(m.getNetwork(), m.getStation(), m.getLocID(), m.getChannel());
		int chan = evt.getChanOrder(cl);
		gain = evt.getCalibFactor(chan);
		int minute = 3;
		double pct = 0.1;
		// The taper is 10% of the window: 0.1 × 3 × 60 = 18 s. The window starts 18 s before the P
		// time and spans 180 + 2 × 18 = 216 s, and the taper is passed as a sample count, e.g.
		// 1800 at 100 Hz.
		double tapLen = pct * minute * 60;
		double on = phs.getFullPhaseTime().getTime() / 1000d;
		MiniSeedRecordDouble mrd = ringBuf.getTimeWindow(cl, on - tapLen, minute*60 + 2*tapLen);
		int srate = (int) m.getSampleRate();
		amp_mwp_nishimae = MwNishimae.computeAmp(mrd.getData(), srate, gain, (int)(tapLen * srate), delta, minute, pct);
		mwp_nishimae = MwNishimae.computeMwp(amp_mwp_nishimae, delta, minute);
		logger.debug(String.format("Calc Mwp(Nishimae): gain=%.3f, delta=%.1f, rms=%.3f, Mwp=%.1f", gain, delta, amp_mwp_nishimae, mwp_nishimae));
		long time_mwp_nishimae = (long) (on * 1000);
		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType(magType);
		sa.setAmplitudeValue((float)amp_mwp_nishimae);
		sa.setPeroidValue(-1);
		sa.setPeroidUsed(0);
		sa.setPeroidError(-1);
		// The reference time is the P phase time in milliseconds, the window is recorded as 0 to
		// 180 s after it, and the period fields are filled with -1 and 0.
		sa.setTimeWindowReference(new Date(time_mwp_nishimae));
		sa.setTimeWindowReferenceFrac(0);
		sa.setTimeWindowBegin(0);
		sa.setTimeWindowEnd(minute*60);
		sa.setTimeWindowUsed(1);
		sa.setCreateTime(new Date());
		sa.setCreateTimeFrac(0);
		sa.setPick(pck);
		sa.setId(StationAmplitude.buildId(sa));
		StationMagnitude sm = new StationMagnitude();
		sm.setCatalog(c);
		// The magnitude is appended to the catalog's own list as well as returned to the caller.
		c.getStationMagnitudes().add(sm);
		sm.setStationAmplitude(sa);
		sm.setId(StationMagnitude.buildId(sm));
		return sm;
	}

}
