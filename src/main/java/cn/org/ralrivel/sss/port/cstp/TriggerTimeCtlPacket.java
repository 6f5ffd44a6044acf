package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * Asks for the continuous waveform kept at the station from st to et (epoch seconds).
 */
public class TriggerTimeCtlPacket extends CtlCommandPacket {
	public int st;
	public int et;

	public TriggerTimeCtlPacket(int sn, String stationId8, int st, int et) {
		super(sn, stationId8, TRIGGER_TIME);
		this.st = st;
		this.et = et;
	}

	@Override
	void putArgs(ByteBuffer bb) {
		bb.putInt(st).putInt(et);
	}
}
