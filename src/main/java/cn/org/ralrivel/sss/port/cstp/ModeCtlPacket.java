package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * Sets the send mode: 1 continuous waveform (WC), 2 triggered waveform, trigger and status info
 * (WT, TI, SI), 3 trigger and status info only.
 */
public class ModeCtlPacket extends CtlCommandPacket {
	public short mode;

	public ModeCtlPacket(int sn, String stationId8, short mode) {
		super(sn, stationId8, MODE);
		this.mode = mode;
	}

	@Override
	void putArgs(ByteBuffer bb) {
		bb.putShort(mode);
	}
}
