package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * Asks for the continuous waveform kept at the station from st (epoch seconds) for length seconds.
 */
public class WaveSpanPacket extends CtlCommandPacket {
	public int st;
	public int length;

	public WaveSpanPacket(int sn, String stationId8, int st, int length) {
		super(sn, stationId8, WAVE_SPAN);
		this.st = st;
		this.length = length;
	}

	@Override
	void putArgs(ByteBuffer bb) {
		bb.putInt(st).putInt(length);
	}
}
