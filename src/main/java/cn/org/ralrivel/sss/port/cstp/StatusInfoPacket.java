package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Status info of length seconds from st (epoch s): per second the peak-to-peak amplitude of each
 * component / gain x1000, -1 while not known. "SI", int sn, stationId8, int st, short length, then
 * length ints each of ud, ew, ns.
 */
public class StatusInfoPacket {
	public int sn;
	public String stationId8;
	public int st;
	public int length;
	public int[] ud;
	public int[] ew;
	public int[] ns;

	public StatusInfoPacket(int sn, String stationId8, int st, int length) {
		this.sn = sn;
		this.stationId8 = stationId8;
		this.st = st;
		this.length = length;
		ud = new int[length];
		ew = new int[length];
		ns = new int[length];
		Arrays.fill(ud, -1);
		Arrays.fill(ew, -1);
		Arrays.fill(ns, -1);
	}

	public static StatusInfoPacket parse(ByteBuffer bb) {
		bb.getShort();
		StatusInfoPacket p = new StatusInfoPacket(bb.getInt(), PacketIO.getStr(bb, 8), bb.getInt(),
				bb.getShort());
		for (int[] a : new int[][] { p.ud, p.ew, p.ns })
			for (int i = 0; i < p.length; i++)
				a[i] = bb.getInt();
		return p;
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(20 + 3 * 4 * length);
		bb.put((byte) 'S').put((byte) 'I').putInt(sn);
		PacketIO.putStr(bb, stationId8, 8);
		bb.putInt(st).putShort((short) length);
		for (int[] a : new int[][] { ud, ew, ns })
			for (int v : a)
				bb.putInt(v);
		return bb.array();
	}

	@Override
	public String toString() {
		return String.format("SI sn=%d %s %s +%ds ud%s ew%s ns%s", sn, stationId8, PacketIO.time(st), length,
				Arrays.toString(ud), Arrays.toString(ew), Arrays.toString(ns));
	}
}
