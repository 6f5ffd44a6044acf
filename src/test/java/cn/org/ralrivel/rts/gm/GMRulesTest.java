/*
 * Tests the GM helpers that events depend on: the peak-search window from the P and S estimates,
 * peak picking in getPeakGM, the gap handling of getTraceFromAWS and prepTrace, and EVENT
 * equality. records and serve build miniSEED and put it behind an ArchiveWaveServer; GMMainTest
 * and GMToolsTest use them too.
 */
package cn.org.ralrivel.rts.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.org.ralrivel.jopens.wfpool.ArchiveWaveClient;
import cn.org.ralrivel.seis.ChannelLocator;

import com.sun.net.httpserver.HttpServer;

import edu.iris.dmc.seedcodec.B1000Types;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;

import standin.ArchiveWaveServer;

/** What GM rests on: peak-search windows and the gaps in traces fetched from the archive server. */
public class GMRulesTest {

	/** 512-byte Steim2 records of samples from t0 at 100 Hz. */
	static byte[] records(String net, String sta, String chn, Instant t0, int[] s) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Each record encodes as many of the remaining samples as fit in 7 Steim2 frames, and off
		// advances by the number actually encoded. The record's start time is t0 + off × 10 ms at
		// 100 Hz.
		for (int off = 0, seq = 1; off < s.length; seq++) {
			DataHeader h = new DataHeader(seq, 'D', false);
			h.setNetworkCode(net);
			h.setStationIdentifier(sta);
			h.setLocationIdentifier("  ");
			h.setChannelIdentifier(chn);
			h.setStartBtime(new Btime(t0.plusMillis(off * 10L)));
			h.setSampleRate(100.0);
			Blockette1000 b = new Blockette1000();
			b.setEncodingFormat((byte) B1000Types.STEIM2);
			b.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
			// 9 is the record length exponent: 2^9 = 512 bytes, and 7 frames of 64 bytes fill 448
			// of them.
			b.setDataRecordLength((byte) 9);
			DataRecord dr = new DataRecord(h);
			dr.addBlockette(b);
			SteimFrameBlock fb = Steim2.encode(Arrays.copyOfRange(s, off, s.length), 7);
			h.setNumSamples((short) fb.getNumSamples());
			dr.setData(fb.getEncodedData());
			off += fb.getNumSamples();
			dr.write(new DataOutputStream(bo));
		}
		return bo.toByteArray();
	}

	static HttpServer serve(File dir, byte[]... files) throws Exception {
		for (int i = 0; i < files.length; i++)
			try (FileOutputStream o = new FileOutputStream(new File(dir, i + ".mseed"))) {
				o.write(files[i]);
			}
		return new ArchiveWaveServer(dir.getPath()).start(0);
	}

	@Test
	public void peaksAreSoughtInTheWindowAroundSAndSpectraOnIntoThePad() {
		GMParams p = new GMParams();
		p.peakSearchStart = 0.5;
		p.peakSearchStartMin = 3;
		p.peakSearchEnd = 2;
		p.peakSearchEndMin = 10;
		GM.STA sta = new GM.STA();
		sta.sta = "S";
		sta.net = "N";
		sta.p_est = 108;
		sta.s_est = 110;
		// The asserted values fit S minus the larger of peakSearchStartMin and peakSearchStart ×
		// (S - P), and S plus the same rule for the end. With P 108 and S 110: 110 - max(3, 1) =
		// 107 and 110 + max(10, 4) = 120. With P 100: 110 - max(3, 5) = 105 and 110 + max(10, 20)
		// = 130.
		assertEquals(107, GM.peakSearchStart(sta, p), 0);
		assertEquals(120, GM.peakSearchEnd(sta, p), 0);
		sta.p_est = 100;
		GM.COMP3 c = new GM.COMP3();
		c.name = "BHZ";
		c.loc = "";
		c.peakWinStart = GM.peakSearchStart(sta, p);
		c.peakWinEnd = GM.peakSearchEnd(sta, p);
		assertEquals(105, c.peakWinStart, 0);
		assertEquals(130, c.peakWinEnd, 0);

		// Sample i lies at 90 + 0.1 i s, so the window 105 to 130 s spans indices 150 to 400, and
		// each quantity takes a 400-sample block of procData. Acceleration: index 100 (100 s) is
		// outside, while -2 at 200 (110 s) gives pga 2. Velocity: 4 at 310 lies past nProc 300 and
		// is passed over, so pgv is the 1 at 160. Spectrum: 9 at 140 (104 s) is outside, while 7
		// at 320 (122 s), inside nProc + padLen = 350, is taken.
		GM.DATABUF tr = new GM.DATABUF();
		tr.starttime = 90;
		tr.delta = 0.1;
		tr.nProc = 300;
		tr.padLen = 50;
		tr.lenProc = 400;
		tr.procData = new double[6 * 400];
		tr.procData[100] = 5; // acceleration before the window
		tr.procData[200] = -2;
		tr.procData[400 + 310] = 4; // velocity past nProc
		tr.procData[400 + 160] = 1;
		tr.procData[1200 + 140] = 9; // 0.3 s spectrum before the window
		tr.procData[1200 + 320] = 7; // in the pad
		GMEvent e = new GMEvent();
		e.eventId = "e";
		e.authorId = "a";
		SM_INFO sm = new SM_INFO();
		GM.getPeakGM(tr, c, sta, e, sm);
		assertEquals(2, sm.pga, 0);
		assertEquals(110, sm.tpga, 1e-9);
		assertEquals(1, sm.pgv, 0);
		assertEquals(7, sm.rsa[0], 0);
		assertEquals(122, sm.RSAPeakTime[0], 1e-9);
	}

	@Test
	public void aGapIsFilledAndTheDataAfterItKeptAndOnlyAGapInTheWindowSpoilsTheTrace() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("gm").toFile();
		Instant t0 = Instant.parse("2020-01-01T00:00:00Z");
		// a covers 0 to 10 s. b starts at 10.5 s, leaving a 50-sample gap at indices 1000 to 1049,
		// so b begins at 1050. nRaw is 2050 and endtime is t0 + 10.5 + 10 = 20.5 s.
		int[] a = new int[1000], b = new int[1000];
		Arrays.fill(a, 100);
		Arrays.fill(b, 300);
		b[0] = 301;
		HttpServer http = serve(dir, records("XX", "GAP", "BHZ", t0, a), records("XX", "GAP", "BHZ", t0.plusMillis(10500), b));
		try {
			GM.awc = new ArchiveWaveClient("http://localhost:" + http.getAddress().getPort() + "/query");
			GM.DATABUF tr = new GM.DATABUF();
			tr.rawData = new double[5000];
			tr.lenRaw = 5000;
			double s0 = t0.getEpochSecond();
			Date from = new Date(t0.toEpochMilli() - 1000), to = new Date(t0.toEpochMilli() + 30000);
			// Station NONE is not served, which returns 1; the served GAP channel returns 0.
			assertEquals(1, GM.getTraceFromAWS(new ChannelLocator("XX", "NONE", "", "BHZ"), from, to, tr));
			assertEquals(0, GM.getTraceFromAWS(new ChannelLocator("XX", "GAP", "", "BHZ"), from, to, tr));
			assertEquals(1, tr.nGaps);
			assertEquals(1000, tr.gapList.firstSamp);
			assertEquals(1049, tr.gapList.lastSamp);
			assertNull(tr.gapList.next);
			assertEquals(2050, tr.nRaw);
			assertEquals(301, tr.rawData[1050], 0);
			assertEquals(s0 + 20.5, tr.endtime, 1e-6);

			GMParams p = new GMParams();
			p.peakSearchStart = 1;
			p.peakSearchEnd = 1;
			GM.STA sta = new GM.STA();
			sta.sta = "GAP";
			sta.net = "XX";
			// Here P and S fall after the 10.0 to 10.5 s gap, and the next assertion finds no gap
			// flag. With P 9 and S 11 below, the window reaches over the gap and the flag is set.
			sta.p_est = s0 + 12;
			sta.s_est = s0 + 14;
			GM.COMP3 c = new GM.COMP3();
			c.name = "BHZ";
			c.loc = "";
			GM.prepTrace(tr, sta, c, p);
			assertEquals(0, c.badBitmap & GM.GAP.GM_BAD_GAP);
			// the mean leaves out the gap and the sample before it, which is zeroed with the gap
			double mean = (999 * 100 + 999 * 300 + 301) / 1999.0;
			assertEquals(100 - mean, tr.rawData[0], 1e-9);
			assertEquals(0, tr.rawData[999], 0);
			assertEquals(0, tr.rawData[1049], 0);
			assertEquals(301 - mean, tr.rawData[1050], 1e-9);

			// prepTrace changed rawData in place, so the trace is fetched again before the second
			// window is tried.
			GM.getTraceFromAWS(new ChannelLocator("XX", "GAP", "", "BHZ"), from, to, tr);
			sta.p_est = s0 + 9;
			sta.s_est = s0 + 11;
			GM.prepTrace(tr, sta, c, p);
			assertEquals(GM.GAP.GM_BAD_GAP, c.badBitmap & GM.GAP.GM_BAD_GAP);
		} finally {
			http.stop(0);
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	@Test
	public void twoEventsWithTheSameIdAreOneInAHashSet() {
		EVENT a = new EVENT(), b = new EVENT();
		a.eventId = "20170208";
		b.eventId = "20170208";
		b.mag = 4.9;
		// b differs from a only in mag, and the set still keeps just one of them.
		assertEquals(1, new java.util.HashSet<>(java.util.List.of(a, b)).size());
	}
}
