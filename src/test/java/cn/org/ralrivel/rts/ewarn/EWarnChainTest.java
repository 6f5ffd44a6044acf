/*
 * Sends P picks through a shared memory segment of 1000 slots of 88 bytes to WeavePicker. Pickers
 * fed samples, directly or through EWDetector, fill the slots; put() writes a slot by hand.
 * weave() runs WeavePicker on its own thread and waits for the EWarnMessage it sends to
 * EWarnMessageLocalServer. Each test clears the slots and notes the log files' lengths. tearDown
 * cuts each log back to that length, or deletes it if it was empty or absent, so runs do not pile
 * up lines. The segment's file is deleted after the class only if it did not exist before.
 */
package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.rts.MiniSeedData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import posix.CPtr;
import posix.SharedMem;

/** Picks through the shared memory to WeavePicker, its log files and its message on /tmp/WeavePicker. */
public class EWarnChainTest {

	/**
	 * STA and LL are read by the same index.
	 */
	static final String[] STA = { "SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04" };
	static final double[][] LL = { { 30.10, 103.05 }, { 29.85, 103.10 }, { 30.05, 102.80 }, { 29.90, 102.90 } };
	// P times after an origin at 30N 103E, 10 km deep, in WeavePicker's velocity model
	static final double[] TP = { 2.70, 3.73, 3.86, 3.06 };
	static final File SHM = new File("/dev/shm/rts-shm-430899352");
	static boolean shmExisted;
	static CPtr cptr;

	/**
	 * A whole second 10 s before now; the synthetic origin is at t0.
	 */
	double t0 = Math.floor(System.currentTimeMillis() / 1000.0) - 10;
	/**
	 * The daily and monthly log files are named from t0's date.
	 */
	File[] logs = { new File("log", new SimpleDateFormat("yyyyMMdd").format(new Date((long) t0 * 1000)) + "_evts.txt"),
			new File("log", "eewcata" + new SimpleDateFormat("yyyyMM").format(new Date((long) t0 * 1000)) + ".txt") };
	long[] logLen = new long[2];
	EWarnMessageLocalServer srv;

	@BeforeClass
	public static void attach() throws Exception {
		shmExisted = SHM.exists();
		cptr = new SharedMem(430899352, 88000, 0x380).attach();
	}

	@AfterClass
	public static void detach() {
		if (!shmExisted)
			SHM.delete();
	}

	@Before
	public void setUp() throws Exception {
		// length() is 0 for an absent file, and tearDown then deletes it.
		for (int i = 0; i < 2; i++)
			logLen[i] = logs[i].length();
		// Only the first int of each slot is cleared; put sets it to 1, and the tests read it to
		// see whether a slot was filled.
		for (int i = 0; i < 1000; i++)
			cptr.setCInt(i * 88, 0);
		srv = new EWarnMessageLocalServer();
	}

	@After
	public void tearDown() throws Exception {
		srv.destroy();
		for (int i = 0; i < 2; i++) {
			if (logLen[i] == 0)
				logs[i].delete();
			else
				try (RandomAccessFile f = new RandomAccessFile(logs[i], "rw")) {
					// Cutting the file back removes only the lines this test appended.
					f.setLength(logLen[i]);
				}
		}
	}

	/** Runs WeavePicker until a message arrives or 3 s pass (then null). */
	EWarnMessage weave() throws Exception {
		Thread wp = new Thread(new WeavePicker());
		wp.start();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<EWarnMessage> f = ex.submit(() -> srv.rcv());
			// After 3 s the wait ends and null is returned.
			return f.get(3, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			return null;
		} finally {
			wp.interrupt();
			// Joining keeps this WeavePicker from running into the next test's.
			wp.join();
			// shutdownNow interrupts rcv if it is still waiting.
			ex.shutdownNow();
		}
	}

	static void assumeNotDroppedTime() {
		Calendar c = Calendar.getInstance();
		// Skips the test from 01:05 to 01:20 local time, minutes 5 to 20.
		Assume.assumeFalse(c.get(Calendar.HOUR_OF_DAY) == 1 && c.get(Calendar.MINUTE) >= 5 && c.get(Calendar.MINUTE) < 21);
	}

	/** Velocity in counts at u s after the P onset: noise, then an impulsive 1 Hz wave. */
	static double sample(Random r, double u) {
		// Gaussian noise of sd 2 counts; at onset u = 0 the cosine is already at 500, and at u =
		// 0.5 it is -500.
		return r.nextGaussian() * 2 + (u < 0 ? 0 : 500 * Math.cos(2 * Math.PI * u));
	}

	@Test
	public void pickerPicksAreAssociatedLocatedSizedLoggedAndSent() throws Exception {
		assumeNotDroppedTime();
		Random r = new Random(1);
		for (int s = 0; s < 4; s++) {
			Picker p = new Picker(ChannelLocator.parse(STA[s] + ".00.HHZ"), 1.0, LL[s][0], LL[s][1], 500);
			p.setSampleRate(100, 0.075, 0);
			double[] v = new double[100];
			for (int sec = 0; sec < 30; sec++) {
				for (int i = 0; i < 100; i++)
					v[i] = sample(r, sec - 20 + i / 100.0 - TP[s]);
				p.feed(t0 - 20 + sec, v);
			}
		}
		EWarnMessage m = weave();
		assertEquals(4, m.nsta);
		assertEquals(30.0, m.elat, 0.02);
		assertEquals(103.0, m.elon, 0.02);
		// The origin time must be within 0.3 s of t0.
		assertEquals(t0, m.origin, 0.3);
		assertTrue(m.mpd > 4 && m.mtc > 4 && m.stationMsg[0].tc > 0.8);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("First station SC.ST01 P arrive"));
		assertTrue(logs[1].length() > logLen[1]);
	}

	@Test
	public void pickerPicksOnceAtPAndNotAgainAtALargerS() throws Exception {
		assumeNotDroppedTime();
		Random r = new Random(3);
		Picker p = new Picker(ChannelLocator.parse(STA[0] + ".00.HHZ"), 1.0, LL[0][0], LL[0][1], 500);
		p.setSampleRate(100, 0.075, 0);
		double[] v = new double[100];
		for (int sec = 0; sec < 30; sec++) {
			for (int i = 0; i < 100; i++)
				v[i] = sample(r, sec - 20 + i / 100.0) + 2 * sample(r, sec - 20 + i / 100.0 - 4.41);
			p.feed(t0 - 20 + sec, v);
		}
		assertEquals(1, cptr.getCInt(0));
		// Slot 1 starts at byte 88; it stays empty, so there was only one pick.
		assertEquals(0, cptr.getCInt(88));
	}

	@Test
	public void ewDetectorFeedsRecordsToThePickerOfTheirChannelInEWDetectorPar() throws Exception {
		assumeNotDroppedTime();
		SSSPort port = new SSSPort();
		EWDetector d = new EWDetector();
		d.setSssPort(port);
		d.init();
		Random r = new Random(2);
		for (int sec = 0; sec < 30; sec++) {
			int[] s = new int[100];
			for (int i = 0; i < 100; i++)
				s[i] = (int) Math.round(sample(r, sec - 20 + i / 100.0));
			// Record start times are in ms and begin at t0 - 20 s.
			byte[] rec = MiniSeedData.records("SC", "ST02", "00", "HHZ", ((long) t0 - 20 + sec) * 1000, 100, s, false);
			d.miniSeedEvent(new MiniSeedPortEvent(port, GenericMiniSeedRecord.buildMiniSeedRecord(rec)));
		}
		// The layout put writes: a flag int at 0, an int at 4, 8 station bytes at 8, latitude at
		// 16, longitude at 24, a double at 32, P time at 40.
		ByteBuffer bb = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder());
		for (int i = 0; i < 48; i++)
			bb.put(cptr.getByte(i));
		assertEquals(1, bb.getInt(0));
		assertEquals("SC.ST02", new String(bb.array(), 8, 8).trim());
		// Exactly LL[1], the coordinates listed for SC.ST02.
		assertEquals(29.85, bb.getDouble(16), 0);
		// TP is not added here, so the onset lies at sec 20, i.e. t0.
		assertEquals(t0, bb.getDouble(40), 0.05);
		assertEquals(0, cptr.getCInt(88));
	}

	static void put(int slot, String sta, double lat, double lon, double p) {
		ByteBuffer bb = ByteBuffer.allocate(88).order(ByteOrder.nativeOrder());
		bb.putInt(1).putInt(0).put(Arrays.copyOf(sta.getBytes(), 8));
		bb.putDouble(lat).putDouble(lon).putDouble(0).putDouble(p).putDouble(1).putDouble(0.1).putDouble(0.03)
				.putDouble(1.2).putDouble(p + 3);
		for (int i = 0; i < 88; i++)
			cptr.setByte(slot * 88 + i, bb.get(i));
	}

	@Test
	public void revisedMtcAveragesOnlyStationsWithTauC() throws Exception {
		for (int s = 0; s < 4; s++)
			put(s, STA[s], LL[s][0], LL[s][1], t0 + TP[s]);
		// Zeroes the double at offset 72 of slot 1, the 1.2 that put wrote.
		for (int i = 0; i < 8; i++)
			cptr.setByte(88 + 72 + i, (byte) 0);
		// The three other stations all carry 1.2, so the expected value is 3.373 * log10(1.2) +
		// 5.787, about 6.054.
		assertEquals(3.373 * Math.log10(1.2) + 5.787, weave().mtc, 1e-9);
	}

	@Test
	public void onlyStationsWithTwoNeighboursWithin100kmAnd20sCountAndFourAreNeeded() throws Exception {
		// About 1.5 degrees (some 167 km) north of the others; SC.LATE is near them but picks 25 s
		// after t0.
		put(0, "SC.FAR", 31.5, 103.0, t0 + 20);
		put(1, "SC.LATE", 30.0, 103.05, t0 + 25);
		for (int s = 0; s < 4; s++)
			put(s + 2, STA[s], LL[s][0], LL[s][1], t0 + TP[s]);
		EWarnMessage m = weave();
		assertEquals(4, m.nsta);
		for (EWarnMessage.StationMsg sm : m.stationMsg)
			assertTrue(sm.sta, sm.sta.startsWith("SC.ST0"));

		// Resets mid-test: logs cut back, slots cleared, a new message server.
		tearDown();
		setUp();
		put(0, "SC.FAR", 31.5, 103.0, t0 + 20);
		put(1, "SC.LATE", 30.0, 103.05, t0 + 25);
		// Three ST stations alone are one short of four, so no message and no new line in the
		// daily log.
		for (int s = 0; s < 3; s++)
			put(s + 2, STA[s], LL[s][0], LL[s][1], t0 + TP[s]);
		assertEquals(null, weave());
		assertFalse(logs[0].exists() && logs[0].length() > logLen[0]);
	}
}
