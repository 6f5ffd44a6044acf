package cn.org.ralrivel.sss.port.cstp;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Arrays;

/**
 * Trigger info: "TI", int sn, stationId8, int st (onset, epoch s), short stMs, short st1 (s from onset),
 * int ratio (STA/LTA x100), short polarity, short intensity (x10), then int[3] each of udAvd, ewAvd,
 * nsAvd (peak acc, vel x1000, disp x1000000) and udPsa, ewPsa, nsPsa (PSA at 0.3, 1, 3 s x1000).
 */
public class TriggerInfoPacket {
	public int sn;
	public String stationId8;
	public int st;
	public short stMs;
	public short st1;
	public int ratio;
	public short polarity;
	public short intensity;
	public int[] udAvd = new int[3];
	public int[] ewAvd = new int[3];
	public int[] nsAvd = new int[3];
	public int[] udPsa = new int[3];
	public int[] ewPsa = new int[3];
	public int[] nsPsa = new int[3];

	public TriggerInfoPacket(int sn, String stationId8, int st, short stMs, short st1, int ratio,
			short polarity) {
		this.sn = sn;
		this.stationId8 = stationId8;
		this.st = st;
		this.stMs = stMs;
		this.st1 = st1;
		this.ratio = ratio;
		this.polarity = polarity;
	}

	public static TriggerInfoPacket parse(ByteBuffer bb) {
		bb.getShort();
		TriggerInfoPacket p = new TriggerInfoPacket(bb.getInt(), PacketIO.getStr(bb, 8), bb.getInt(),
				bb.getShort(), bb.getShort(), bb.getInt(), bb.getShort());
		p.intensity = bb.getShort();
		for (int[] a : p.arrays())
			for (int i = 0; i < 3; i++)
				a[i] = bb.getInt();
		return p;
	}

	private int[][] arrays() {
		return new int[][] { udAvd, ewAvd, nsAvd, udPsa, ewPsa, nsPsa };
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(30 + 18 * 4);
		bb.put((byte) 'T').put((byte) 'I').putInt(sn);
		PacketIO.putStr(bb, stationId8, 8);
		bb.putInt(st).putShort(stMs).putShort(st1).putInt(ratio).putShort(polarity).putShort(intensity);
		for (int[] a : arrays())
			for (int v : a)
				bb.putInt(v);
		return bb.array();
	}

	@Override
	public String toString() {
		return String.format("TI sn=%d %s onset %s +%ds ratio %.2f polarity %d intensity %.1f"
				+ " avd ud%s ew%s ns%s psa ud%s ew%s ns%s", sn, stationId8,
				Instant.ofEpochMilli(st * 1000L + stMs), st1, ratio / 100.0, polarity, intensity / 10.0,
				Arrays.toString(udAvd), Arrays.toString(ewAvd), Arrays.toString(nsAvd), Arrays.toString(udPsa),
				Arrays.toString(ewPsa), Arrays.toString(nsPsa));
	}
}
