/*
 * Holds a station's registration and turns it into its 64-byte wire form and back. parse and
 * toBytes walk the same field order, so the two must change together. toString divides the scaled
 * integers back into their units.
 */
package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;

/**
 * A station's registration, 64 bytes: "RG", stationId8, passwd32 (32 bytes), short securityLevel,
 * int lon and int lat (1e-5 degree), short alt (m), int gain (x100), short mode, short triggerRatio
 * (x100), 2 bytes zero.
 */
public class RegPacket {
	public static final int LENGTH = 64;

	public String stationId8;
	public String passwd32;
	public short securityLevel;
	public int lon;
	public int lat;
	public short alt;
	public int gain;
	public short mode;
	public short triggerRatio;

	public RegPacket(String stationId8, String passwd32, short securityLevel, int lon, int lat, short alt,
			int gain, short mode, short triggerRatio) {
		this.stationId8 = stationId8;
		this.passwd32 = passwd32;
		this.securityLevel = securityLevel;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.gain = gain;
		this.mode = mode;
		this.triggerRatio = triggerRatio;
	}

	public static RegPacket parse(ByteBuffer bb) {
		// Skips the "RG" tag without checking it, so bb must start at the packet.
		bb.getShort();
		return new RegPacket(PacketIO.getStr(bb, 8), PacketIO.getStr(bb, 32), bb.getShort(), bb.getInt(),
				bb.getInt(), bb.getShort(), bb.getInt(), bb.getShort(), bb.getShort());
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		bb.put((byte) 'R').put((byte) 'G');
		PacketIO.putStr(bb, stationId8, 8);
		// The password always takes 32 bytes, cut if longer and NUL-padded if shorter, so the
		// fields after it keep fixed offsets.
		PacketIO.putStr(bb, passwd32, 32);
		bb.putShort(securityLevel).putInt(lon).putInt(lat).putShort(alt).putInt(gain).putShort(mode)
				.putShort(triggerRatio);
		return bb.array();
	}

	@Override
	public String toString() {
		// The scaled values are divided back for display: lon 10412340 prints as 104.12340 and
		// gain 150 prints as 1.50.
		return String.format("RG %s security %d at %.5f %.5f %d m, gain %.2f, mode %d, trigger ratio %.2f",
				stationId8, securityLevel, lon / 1e5, lat / 1e5, alt, gain / 100.0, mode, triggerRatio / 100.0);
	}
}
