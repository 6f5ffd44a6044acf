package cn.org.ralrivel.rts.amplitude;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.rts.RingBuffer;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

public interface AmplitudeDetector {
	
	/**
	 * 
	 * @param m the recently-received miniseed record for firing the detector.
	 * @return the StationMagnitude if detected
	 */
	StationMagnitude feed(RingBuffer ringBuf, final Catalog c, MiniSeedRecord m);
}
