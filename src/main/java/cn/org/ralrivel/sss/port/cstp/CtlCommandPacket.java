package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * A command from the CSTP server, 64 bytes: "CC", int sn, stationId8, short subCtlCode, arguments.
 * The station answers each with a {@link CtlRspPacket} echoing sn, stationId8 and subCtlCode.
 */
public abstract class CtlCommandPacket {
	public static final int LENGTH = 64;
	public static final short MODE = 1;
	public static final short WAVE_SPAN = 2;
	public static final short TRIGGER_TIME = 3;
	public static final short TRIGGER_RATIO = 4;

	public int sn;
	public String stationId8;
	public short subCtlCode;

	CtlCommandPacket(int sn, String stationId8, short subCtlCode) {
		this.sn = sn;
		this.stationId8 = stationId8;
		this.subCtlCode = subCtlCode;
	}

	/** The command in buf, or null if buf holds none the station knows. */
	public static CtlCommandPacket build(byte[] buf) {
		if (buf[0] != 'C' || buf[1] != 'C')
			return null;
		ByteBuffer bb = ByteBuffer.wrap(buf, 2, LENGTH - 2);
		int sn = bb.getInt();
		String id = PacketIO.getStr(bb, 8);
		switch (bb.getShort()) {
		case MODE:
			return new ModeCtlPacket(sn, id, bb.getShort());
		case WAVE_SPAN:
			return new WaveSpanPacket(sn, id, bb.getInt(), bb.getInt());
		case TRIGGER_TIME:
			return new TriggerTimeCtlPacket(sn, id, bb.getInt(), bb.getInt());
		case TRIGGER_RATIO:
			return new TriggerCtlPacket(sn, id, bb.getShort());
		default:
			return null;
		}
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		bb.put((byte) 'C').put((byte) 'C').putInt(sn);
		PacketIO.putStr(bb, stationId8, 8);
		bb.putShort(subCtlCode);
		putArgs(bb);
		return bb.array();
	}

	abstract void putArgs(ByteBuffer bb);
}
