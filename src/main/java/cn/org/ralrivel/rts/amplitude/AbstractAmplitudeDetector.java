/*
 * Shared helpers for the amplitude detectors: looking up a channel's existing station magnitude or
 * phase in a catalog, and finding a trace's largest absolute sample within a window.
 */
package cn.org.ralrivel.rts.amplitude;

import JSci.maths.ArrayMath;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.StationMagnitude;

import com.nr.Complex;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

public abstract class AbstractAmplitudeDetector implements AmplitudeDetector {

	/**
	 * Gives the first index of the largest value in d[st, st+len); ties keep the earlier index,
	 * and len 0 returns st. Example: {1,5,5,2} with st 0 and len 4 gives 1.
	 */
	int find_max(double d[], int st, int len){
		int max = st;
		for(int i=st; i<st+len; i++){
			if(d[max]<d[i]) max = i;
		}
		return max;
	}
	
	/**
	 * Returns the peak as a pair: re holds its index into the whole array, im the absolute peak
	 * value.
	 */
	Complex measure_ampl(double tmp[], int st, int len){
		double tmp1[] = ArrayMath.abs(tmp);
		int imax = find_max(tmp1,st,len);
		double amax = tmp1[imax];
		
		return new Complex(imax,amax);
	}

	boolean isExistStationMagnitude(MiniSeedRecord m, final Catalog c, String magType){
		ChannelLocator cl = new ChannelLocator(m.getNetwork(),m.getStation(),m.getLocID(),m.getChannel());
		StationMagnitude sm = c.findStationMagnitude(cl, magType);
		if(sm != null) return true;
		return false;
	}

	Phase findPhase(MiniSeedRecord m, Catalog c, String phn){
		ChannelLocator cl = new ChannelLocator(m.getNetwork(),m.getStation(),m.getLocID(),m.getChannel());
		return c.findPhase(cl, phn);
	}
}
