package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * The server's reply to a registration, 64 bytes: short type ("RR", 21074), stationId8, short code
 * (0 accepted), int snLatest (the last sequence number the server got from the station, -1 none).
 */
public class RegRspPacket {
	public static final int LENGTH = 64;
	public static final short TYPE = 21074;

	public short type;
	public String stationId8;
	public short code;
	public int snLatest;

	public RegRspPacket() {
	}

	public RegRspPacket(String stationId8, short code, int snLatest) {
		this.type = TYPE;
		this.stationId8 = stationId8;
		this.code = code;
		this.snLatest = snLatest;
	}

	public void parse(ByteBuffer bb) {
		type = bb.getShort();
		stationId8 = PacketIO.getStr(bb, 8);
		code = bb.getShort();
		snLatest = bb.getInt();
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		bb.putShort(type);
		PacketIO.putStr(bb, stationId8, 8);
		bb.putShort(code).putInt(snLatest);
		return bb.array();
	}
}
