/*
 * Measures a local-magnitude amplitude on a Wood-Anderson filtered trace once the record end
 * reaches 150 s after the P pick. feed skips channels that already have an ML station magnitude or
 * lack a picked P phase. It then cuts 150 s starting 15 s before the pick, removes the mean,
 * filters, and takes the largest absolute sample over the 120 s that begin 1 s before the pick.
 * There is no noise check here.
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
import cn.org.ralrivel.signal.FFTFilter;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;

public class AmplitudeMLDetector extends AbstractAmplitudeDetector {
    
    private static final String magType = "ML";

	public StationMagnitude feed(RingBuffer ringBuf,final Catalog c, MiniSeedRecord m) {
		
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
		
		if(now < pck.getFullPickTime().getTime()/1000d +150){
			return null;
		}
		
		ChannelLocator cl = new ChannelLocator(m.getNetwork(),m.getStation(),m.getLocID(),m.getChannel());
		double on = pck.getFullPickTime().getTime()/1000d;
		MiniSeedRecordDouble mrd = ringBuf.getTimeWindow(cl,
		                             on-15, 150);
		if(mrd == null){
			return null;
		}
						
		double trc[] = mrd.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));
		// The filtered values must end up in trc itself, since the return of apply is not kept.
		FFTFilter.WoodAnderson_VEL.apply(trc, m.getSampleRate());
		mrd.setData(trc);
		
		// At 100 samples per second the search starts at sample 1400, 1 s before the pick, and
		// covers 12000 samples, ending at 13400 of the 15000 in the window.
		Complex cmplx = measure_ampl(trc, (int)(14 * m.getSampleRate()), (int)(120 * m.getSampleRate()));
		double tmax = cmplx.re();
		double amax = cmplx.im();
		
		int chan = evt.getChanOrder(cl);
		double gain = evt.getCalibFactor(chan);				
		float amp_ml = (float)(1*amax/gain);
		// The window starts at on - 15, so the peak time is that start plus the peak index in
		// seconds, converted to milliseconds.
		long time_ml = (long)((on-15 + tmax/m.getSampleRate()) * 1000);
			
		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType(magType);
		sa.setAmplitudeValue(amp_ml);
		sa.setPeroidValue(-1f);
		sa.setPeroidUsed(0); // 0 means "not used"
		sa.setPeroidError(-1f);
		// The Date keeps the full millisecond time, and the fraction carries the millisecond part
		// again.
		sa.setTimeWindowReference(new Date(time_ml));
		sa.setTimeWindowReferenceFrac((int)(time_ml%1000) * 10); // FIXME: unit diff
		sa.setTimeWindowBegin(-15f);
		sa.setTimeWindowEnd(150f);
		sa.setTimeWindowUsed(1);
		sa.setCreateTime(new Date());
		sa.setCreateTimeFrac(0);
		sa.setPick(pck);
		sa.setId(StationAmplitude.buildId(sa));
		
		final StationMagnitude sm = new StationMagnitude();
		sm.setCatalog(c);
		c.getStationMagnitudes().add(sm);
		sm.setStationAmplitude(sa);
		sm.setId(StationMagnitude.buildId(sm));
		
		return sm;
	}
    
}
