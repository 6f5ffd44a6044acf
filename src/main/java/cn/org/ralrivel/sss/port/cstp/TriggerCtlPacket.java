/*
 * Command with one short argument, the trigger ratio, which putArgs writes right after the common
 * command header.
 */
package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * Sets the STA/LTA trigger ratio, in hundredths (250 is 2.5).
 */
public class TriggerCtlPacket extends CtlCommandPacket {
	public short triggerRatio;

	public TriggerCtlPacket(int sn, String stationId8, short triggerRatio) {
		super(sn, stationId8, TRIGGER_RATIO);
		this.triggerRatio = triggerRatio;
	}

	@Override
	void putArgs(ByteBuffer bb) {
		bb.putShort(triggerRatio);
	}
}
