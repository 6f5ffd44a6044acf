/*
 * Builds and reads the station's 64-byte answer to a server command. toBytes lays out the fields
 * after the "CR" tag and parse reads them back in the same order, so the two methods must change
 * together.
 */
package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * The station's answer to a command, 64 bytes: "CR", int sn, stationId8, short subCtlCode, short code
 * (0 OK, -1 error), message.
 */
public class CtlRspPacket {
	public static final int LENGTH = 64;

	public int sn;
	public String stationId8;
	public short subCtlCode;
	public short code;
	public String message;

	public CtlRspPacket(int sn, String stationId8, short subCtlCode, short code, String message) {
		this.sn = sn;
		this.stationId8 = stationId8;
		this.subCtlCode = subCtlCode;
		this.code = code;
		this.message = message;
	}

	public static CtlRspPacket parse(ByteBuffer bb) {
		// Skips the two-byte "CR" tag without checking it, so bb must be positioned at the start
		// of the packet.
		bb.getShort();
		return new CtlRspPacket(bb.getInt(), PacketIO.getStr(bb, 8), bb.getShort(), bb.getShort(),
				PacketIO.getStr(bb, LENGTH - 18));
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		bb.put((byte) 'C').put((byte) 'R').putInt(sn);
		PacketIO.putStr(bb, stationId8, 8);
		bb.putShort(subCtlCode).putShort(code);
		// The message gets the 46 bytes left after the 18 bytes of tag, sn, station id, command
		// code and code (2+4+8+2+2); a longer one is cut and a shorter one is NUL-padded.
		PacketIO.putStr(bb, message, LENGTH - 18);
		return bb.array();
	}

	@Override
	public String toString() {
		return String.format("CR sn=%d %s command %d: %d %s", sn, stationId8, subCtlCode, code, message);
	}
}
