/*
 * Encodes each CSTP packet type with toBytes, parses it back and compares bytes or fields;
 * CtlCommandPacket.build must return the right command subclass from the bytes alone.
 */
package cn.org.ralrivel.sss.port.cstp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketLayoutTest {

	@Test
	public void registrationAndItsReplyReadBack() {
		RegPacket rp = new RegPacket("XX.ABCDE", "secret", (short) 1, 11612345, 3998765, (short) 55, 123456,
				(short) 2, (short) 250);
		byte[] b = rp.toBytes();
		assertEquals(64, b.length);
		// Parsing and re-encoding must reproduce every byte, so each field is read at the same
		// offset it is written.
		assertArrayEquals(b, RegPacket.parse(ByteBuffer.wrap(b)).toBytes());

		byte[] r = new RegRspPacket("XX.ABCDE", (short) 0, 4711).toBytes();
		assertEquals(64, r.length);
		RegRspPacket rr = new RegRspPacket();
		rr.parse(ByteBuffer.wrap(r));
		assertEquals(21074, rr.type);
		assertEquals("XX.ABCDE", rr.stationId8);
		assertEquals(0, rr.code);
		assertEquals(4711, rr.snLatest);
	}

	@Test
	public void commandsAndAnswersReadBack() {
		ModeCtlPacket mc = (ModeCtlPacket) CtlCommandPacket.build(new ModeCtlPacket(7, "XX.STA", (short) 3).toBytes());
		assertEquals(7, mc.sn);
		assertEquals("XX.STA", mc.stationId8);
		assertEquals(3, mc.mode);
		WaveSpanPacket ws = (WaveSpanPacket) CtlCommandPacket.build(new WaveSpanPacket(8, "XX.STA", 1700000000, 60).toBytes());
		assertEquals(1700000000, ws.st);
		assertEquals(60, ws.length);
		TriggerTimeCtlPacket tt = (TriggerTimeCtlPacket) CtlCommandPacket
				.build(new TriggerTimeCtlPacket(9, "XX.STA", 1700000000, 1700000030).toBytes());
		assertEquals(1700000030, tt.et);
		TriggerCtlPacket tc = (TriggerCtlPacket) CtlCommandPacket.build(new TriggerCtlPacket(10, "XX.STA", (short) 250).toBytes());
		assertEquals(250, tc.triggerRatio);
		assertEquals(CtlCommandPacket.TRIGGER_RATIO, tc.subCtlCode);

		byte[] unknown = tc.toBytes();
		// With byte 15 set to 99, build must return null instead of a command.
		unknown[15] = 99;
		assertNull(CtlCommandPacket.build(unknown));

		// The reply echoes the command's sn, station and sub-control code with code -1 and a text,
		// and still fills 64 bytes.
		byte[] cr = new CtlRspPacket(tc.sn, tc.stationId8, tc.subCtlCode, (short) -1, "No Data.").toBytes();
		assertEquals(64, cr.length);
		assertArrayEquals(cr, CtlRspPacket.parse(ByteBuffer.wrap(cr)).toBytes());
	}

	@Test
	public void triggerAndStatusInfoReadBack() {
		TriggerInfoPacket ti = new TriggerInfoPacket(0, "XX.STA", 1700000000, (short) 567, (short) 3, 412, (short) -1);
		// Fields set after construction must also survive the round trip.
		ti.intensity = 63;
		ti.nsAvd[2] = 12345;
		ti.udPsa[0] = 77;
		byte[] b = ti.toBytes();
		assertArrayEquals(b, TriggerInfoPacket.parse(ByteBuffer.wrap(b)).toBytes());

		StatusInfoPacket si = new StatusInfoPacket(0, "XX.STA", 1700000000, 10);
		si.ew[9] = 1000;
		b = si.toBytes();
		assertArrayEquals(b, StatusInfoPacket.parse(ByteBuffer.wrap(b)).toBytes());
		// Only ew[9] was set; ud[0] parses back as -1, and since the bytes match, the constructor
		// wrote that -1.
		assertEquals(-1, StatusInfoPacket.parse(ByteBuffer.wrap(b)).ud[0]);
	}
}
