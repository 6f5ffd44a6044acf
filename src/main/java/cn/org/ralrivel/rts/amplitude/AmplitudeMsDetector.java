/*
 * Measures a surface-wave amplitude and period for Ms in a 300 s window centred on the expected
 * time of maximum amplitude, which is the P pick plus an offset from AutoMag based on the phase
 * distance. feed skips channels that already have an Ms station magnitude or lack a picked P
 * phase. It waits until 150 s past that expected time are buffered. The peak of the demeaned,
 * rectified trace gives the amplitude, and its period is kept only when PeriodBoundMs accepts it.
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
import cn.org.ralrivel.seis.location.AutoMag;
import cn.org.ralrivel.seis.location.LocationMath;
import cn.org.ralrivel.seis.location.PeriodBound;

import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

import java.util.Date;

public class AmplitudeMsDetector extends AbstractAmplitudeDetector {
    
    private static final String magType = "Ms";
    
	/**
	 * Accepts a measured period only when par[0] is a number between 10 and 30 and par[1] is at
	 * most 5.
	 */
	class PeriodBoundMs implements PeriodBound{

		public boolean accept(double[] par) {
			if(Double.isNaN(par[0]) || 
			   par[1] > 5 ||
			   par[0] > 30 || 
		       par[0] < 10){
				return false;
			}			
			return true;
		}
	}
    
	public StationMagnitude feed(RingBuffer ringBuf,  final Catalog c, final MiniSeedRecord m) {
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
		
		final double now = m.getEndTime();
		
		// Offset from the P pick to the expected maximum, from AutoMag with the phase distance
		// divided by 111.19.
		double maxToP = AutoMag.getAiryWaveMaxAmpTime(phs.getDistance()/111.19); 
		if(now < pck.getFullPickTime().getTime()/1000d +maxToP 
				+ 150){
			return null;
		}
		
		double maxAmpTime = pck.getFullPickTime().getTime()/1000d +maxToP;
		ChannelLocator cl = new ChannelLocator(m.getNetwork(),m.getStation(),m.getLocID(),m.getChannel());
		// The start time is truncated to whole seconds before 150 is subtracted.
		MiniSeedRecordDouble mrd = ringBuf.getTimeWindow(cl, (long)maxAmpTime - 150, 300);
		if(mrd == null){
			return null;
		}
		
		double w[] = mrd.getData();
		double mean = ArrayMath.mean(w);
		// Demeans and rectifies w in place, so the period measurement below sees only non-negative
		// values and uses a reference level of 0.
		for(int i=0; i<w.length; i++){
			w[i] -= mean;
			w[i] = Math.abs(w[i]);
		}
		
		int maxIdx = find_max(w, 0, w.length);
		int chn = evt.getChanOrder(cl);
		float maxAmp = (float) (w[maxIdx] / evt.getCalibFactor(chn));
		
		PeriodBound pb = new PeriodBoundMs();
		// The sample rate comes from the event data for this channel, not from the record.
		double sr = evt.getSampleRate(chn);
		double par[] = LocationMath.measurePeriod(w, maxIdx, 0, w.length, sr, 0);
		float period = (float) par[0];
		if(!pb.accept(par)){
			// A rejected period is stored as -1, while its error par[1] is still stored.
			period = -1;
		}
		
		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType(magType);
		sa.setAmplitudeValue(maxAmp);
		sa.setPeroidValue(period);
		sa.setPeroidUsed(1); // 0 means "not used"
		sa.setPeroidError((float)par[1]);
		// The reference time is the expected maximum time, not the time of the measured peak at
		// maxIdx.
		sa.setTimeWindowReference(new Date((long)(maxAmpTime*1000)));
		sa.setTimeWindowReferenceFrac(0);
		sa.setTimeWindowBegin(-150f);
		sa.setTimeWindowEnd(150f);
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
