/*
 * Exercises CSTPRBFile, a file-backed buffer of 256-byte packets with a fixed block count: add
 * stores and numbers a packet, process hands pending packets one at a time to the output callback,
 * getInterval and timeSpanProcess pick records by time, and setLatestSentSeq sets the last number
 * the server holds, from which resending and numbering go on. The tests expect the oldest packets
 * to be dropped when blocks run out and unsent packets to be kept across close and reopen.
 */
package cn.org.ralrivel.sss.port.cstp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CSTPRBFileTest {
	private static final long T0 = 1700000000L;

	private File file;
	private final List<Integer> sent = new ArrayList<Integer>();
	private boolean accept = true;

	@Before
	public void setUp() throws Exception {
		file = File.createTempFile("cstp", ".rbf");
		file.delete();
	}

	@After
	public void tearDown() {
		file.delete();
	}

	private CSTPRBFile open(int nBlocks) throws Exception {
		CSTPRBFile rbf = new CSTPRBFile(file, 256, nBlocks);
		// Records the int at byte 2 of each accepted packet; wc leaves those bytes zero, so the
		// values seen there are the sequence numbers CSTPRBFile wrote.
		rbf.setRBFOut((buf, len) -> {
			if (accept)
				sent.add(ByteBuffer.wrap(buf).getInt(2));
			return accept;
		});
		return rbf;
	}

	/** A WC record header of one second, 100 samples at 100 Hz, starting T0 + sec. */
	private static byte[] wc(int sec) {
		ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochSecond(T0 + sec), ZoneOffset.UTC);
		ByteBuffer bb = ByteBuffer.allocate(256);
		bb.put(0, (byte) 'W').put(1, (byte) 'C').putShort(20, (short) t.getYear())
				.putShort(22, (short) t.getDayOfYear()).put(24, (byte) t.getHour()).put(25, (byte) t.getMinute())
				.put(26, (byte) t.getSecond()).putShort(30, (short) 100).putShort(32, (short) 100)
				.putShort(34, (short) 1);
		return bb.array();
	}

	@Test
	public void keepsTheNewestPacketsAndFindsSpansAfterWrapping() throws Exception {
		CSTPRBFile rbf = open(4);
		for (int i = 0; i < 6; i++)
			rbf.add(wc(i));
		accept = false;
		assertFalse(rbf.process());
		accept = true;
		while (rbf.process())
			;
		// Six packets in four blocks keep only numbers 3 to 6, and the refused first attempt
		// recorded nothing.
		assertEquals(List.of(3, 4, 5, 6), sent);

		// Times are in milliseconds; a span ending at T0 + 2, where the oldest kept record starts,
		// is not found, while T0 + 1.5 to T0 + 3.5 yields records 3 and 4.
		assertFalse(rbf.getInterval((T0 + 0) * 1000, (T0 + 2) * 1000));
		assertTrue(rbf.getInterval((T0 + 1) * 1000 + 500, (T0 + 3) * 1000 + 500));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(rbf.timeSpanProcess(out));
		ByteBuffer got = ByteBuffer.wrap(out.toByteArray());
		assertEquals(2 * 256, got.limit());
		assertEquals(3, got.getInt(2));
		assertEquals(4, got.getInt(256 + 2));
		rbf.close();
	}

	@Test
	public void resumesAfterRestartAndFromTheServersLatest() throws Exception {
		CSTPRBFile rbf = open(8);
		rbf.add(wc(0));
		rbf.add(new TriggerInfoPacket(0, "XX.STA", (int) T0, (short) 0, (short) 0, 300, (short) 1).toBytes());
		rbf.process();
		rbf.close();

		rbf = open(8);
		rbf.add(new StatusInfoPacket(0, "XX.STA", (int) T0, 10).toBytes());
		while (rbf.process())
			;
		// sent was not cleared, so the 1 is from before the restart: packet 2 stayed pending
		// through close, and the new packet got number 3.
		assertEquals(List.of(1, 2, 3), sent);

		rbf.setLatestSentSeq(1);
		sent.clear();
		while (rbf.process())
			;
		assertEquals(List.of(2, 3), sent);

		rbf.setLatestSentSeq(10);
		rbf.add(wc(1));
		while (rbf.process())
			;
		assertEquals(List.of(2, 3, 11), sent);
		assertFalse(rbf.getInterval(T0 * 1000, (T0 + 1) * 1000));
		rbf.close();
	}
}
