package cn.org.ralrivel.rts.amplitude;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.rts.RingBuffer;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

/**
 * Detector for mBc that produces no result: feed ignores its input and always returns null.
 */
public class AmplitudeMBcDetector extends AbstractAmplitudeDetector {
    
	public StationMagnitude feed(RingBuffer ringBuf, final Catalog c, MiniSeedRecord m) {
		
		return null;
	}
}
