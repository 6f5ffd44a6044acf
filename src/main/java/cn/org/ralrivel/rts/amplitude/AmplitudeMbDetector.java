/*
 * Measures a short-period body-wave amplitude and its period for mb once the record end reaches 45
 * s after the P pick. feed skips channels that already have an mb station magnitude or lack a
 * picked P phase. It then cuts 60 s starting 15 s before the pick, removes the mean, applies a
 * WWSSN short-period filter and takes the largest absolute sample over the 30 s that begin 1 s
 * before the pick. The period is then measured around that peak.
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
import cn.org.ralrivel.seis.location.LocationMath;
import cn.org.ralrivel.signal.FFTFilter;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;

public class AmplitudeMbDetector extends AbstractAmplitudeDetector {
    
    private static final String magType = "mb";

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
		
		if(now < pck.getFullPickTime().getTime()/1000d +45){
			return null;
		}
		
		ChannelLocator cl = new ChannelLocator(m.getNetwork(),m.getStation(),m.getLocID(),m.getChannel());
		double on = pck.getFullPickTime().getTime()/1000d;
		MiniSeedRecordDouble mrd = ringBuf.getTimeWindow(cl,
		                             on-15, 60);
		if(mrd == null){
			return null;
		}
						
		double trc[] = mrd.getData();
		trc = ArrayMath.add(trc, -ArrayMath.mean(trc));
		FFTFilter.WWSSN_SP_VEL.apply(trc, m.getSampleRate());
		mrd.setData(trc);
		
		double t0 = on - 1;
		// At 20 samples per second the search runs from sample 280 for 600 samples of the 1200 in
		// the window.
		Complex cmplx = measure_ampl(trc, (int)(14 * m.getSampleRate()), (int)(30 * m.getSampleRate()));
		double imax = cmplx.re();
		double amax = cmplx.im();
		
		int max_idx = (int)Math.round(imax);
		// The period is measured around the peak across the full trace, with the filtered trace's
		// mean as the reference level; par[0] is stored as the period and par[1] as its error.
		double par[] = LocationMath.measurePeriod(trc, max_idx, 0, trc.length,
			m.getSampleRate(), ArrayMath.mean(trc));
		
		int chan = evt.getChanOrder(cl);
		double gain = evt.getCalibFactor(chan);				
		float amp_mb = (float)(amax/gain);
		// Since t0 is on - 1, this equals on - 15 + imax / rate, the peak's absolute time in
		// seconds counted from the window start.
		double tmax = t0 - 14 + imax/m.getSampleRate();		
		
		long time_mb = (long)(tmax * 1000); //position of max-amplitude
		float peri_mb = (float)par[0];
		// A NaN period is stored as -1, while the period is still marked as used.
		if(Double.isNaN(par[0])) peri_mb = -1;
					
		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType(magType);
		sa.setAmplitudeValue(amp_mb);
		sa.setPeroidValue(peri_mb);
		sa.setPeroidUsed(1); // 0 means "not used"
		sa.setPeroidError((float)par[1]);
		// The reference time is cut to whole seconds, and the millisecond remainder goes into the
		// fraction.
		sa.setTimeWindowReference(new Date(time_mb/1000*1000));
		sa.setTimeWindowReferenceFrac((int)(time_mb%1000) * 10); // FIXME: unit diff
		sa.setTimeWindowBegin(0f);
		sa.setTimeWindowEnd(45f);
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
