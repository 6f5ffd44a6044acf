/*
 * Measures a broadband P-wave amplitude for mBB once 45 s of data after the P pick are buffered,
 * with a signal-to-noise check. feed skips channels whose catalog already holds an mBB station
 * magnitude or that lack a picked P phase. It then cuts a 120 s window centred on the pick,
 * removes the pre-pick mean and takes the largest absolute sample from 1 s before to 30 s after
 * the pick. The result is added to the catalog, so later records on the same channel are skipped.
 */
package cn.org.ralrivel.rts.amplitude;

import JSci.maths.ArrayMath;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.entity.StationAmplitude;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.rts.RingBuffer;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;

import org.apache.log4j.Logger;

public class AmplitudeMBBDetector extends AbstractAmplitudeDetector {
	static Logger logger = Logger.getLogger(AmplitudeMBBDetector.class);
    
    private static final String magType = "mBB";

	public StationMagnitude feed(RingBuffer ringBuf, final Catalog c, MiniSeedRecord m) {

		EvtData evt = ringBuf.getEvt();
		
		boolean exist = isExistStationMagnitude(m, c, magType);
		if(exist){
			return null;
		}
		

		Phase phs = findPhase(m, c, "P");
		if(phs == null){
			return null;
		}
		Pick pck = phs.getPick();
		if(pck == null){
			return null;
		}
		
		double now = m.getEndTime();
		
		// Record end time and pick time are compared in epoch seconds; until 45 s past the pick
		// the call returns null and waits for a later record.
		if(now < pck.getFullPickTime().getTime()/1000d +45){
			return null;
		}
		
		ChannelLocator cl = new ChannelLocator(m.getNetwork(),m.getStation(),m.getLocID(),m.getChannel());
		double on = pck.getFullPickTime().getTime()/1000d;
		MiniSeedRecordDouble mrd = ringBuf.getTimeWindow(cl,
		                            on-60, 120);
		if(mrd == null){
			return null;
		}

		double dt_min = -1;

		/// for noise level
		int i0 = (int)((60+dt_min) * m.getSampleRate());
		double trc[] = mrd.getData();
		double noise[] = new double[i0];
		System.arraycopy(trc, 0, noise, 0, i0);
		double navg = ArrayMath.mean(noise);
		trc = ArrayMath.add(trc, -navg);
		mrd.setData(trc);
		noise = ArrayMath.add(noise, -navg);
		
		Complex cmplx = measure_ampl(trc,(int)((60+dt_min) * m.getSampleRate()), (int)((30-dt_min)* m.getSampleRate()));
		double imax = cmplx.re();
		double amax = cmplx.im();
		// The window begins 60 s before the pick, so the peak time is on - 60 + imax / rate, in
		// milliseconds.
		long time_mb_bb = (long)(on*1000d + (imax/m.getSampleRate()-60) * 1000);

		float amp_mb_bb = 0;
		// The peak must reach at least three times the largest absolute noise sample, otherwise no
		// magnitude is produced.
		if(amax/ArrayMath.max(ArrayMath.abs(noise)) < 3.0){
			amp_mb_bb = -1;
			return null;
		}
		int chan = evt.getChanOrder(cl);
		double gain = evt.getCalibFactor(chan);				
		amp_mb_bb = (float)(amax/gain);
		
	    if(amp_mb_bb < 1e-8){
			logger.warn(pck.getId() + " amp too small: amax=" + amax);
	        amp_mb_bb = -1;
	    	return null;
	    }

		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType(magType);
		sa.setAmplitudeValue(amp_mb_bb);
		sa.setPeroidValue(-1f);
		sa.setPeroidUsed(0); // 0 means "not used"
		sa.setPeroidError(-1f);
		// The reference time is cut to whole seconds here, and the millisecond remainder goes into
		// the fraction below.
		sa.setTimeWindowReference(new Date(time_mb_bb/1000*1000));
		sa.setTimeWindowReferenceFrac((int)(time_mb_bb%1000) * 10); // FIXME: unit diff
		sa.setTimeWindowBegin(0f);
		sa.setTimeWindowEnd(45f);
		sa.setTimeWindowUsed(1);
		sa.setCreateTime(new Date());
		sa.setCreateTimeFrac(0);
		sa.setPick(pck);
		sa.setId(StationAmplitude.buildId(sa));
		
		final StationMagnitude sm = new StationMagnitude();
		sm.setCatalog(c);
		// Adding to the catalog's list makes isExistStationMagnitude return true for this channel
		// on later calls.
		c.getStationMagnitudes().add(sm);
		sm.setStationAmplitude(sa);
		sm.setId(StationMagnitude.buildId(sm));
		
		return sm;
	}
}
