/*
 * Builds small MiniSEED files in code, serves them from an SssServer on a free port, and loads
 * rtsBuffer.xml with sss.port naming that port. Each test polls a listener on the sssPort bean
 * until the expected records arrive, then checks their order. The first test also checks the
 * seedVolumeSSS channels, windows read back from ringBuffer and the station status from sssClient.
 * The property is set before the context is built; in finally it is cleared and the context and
 * server are closed.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.sss.client.SSSClient;
import cn.org.ralrivel.sss.port.SSSPort;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import standin.SssServer;

/** MiniSEED files served as a live stream -> rtsBuffer.xml: SSSPort listeners, seedVolumeSSS, ringBuffer, SSSClient. */
public class LiveStreamTest {

	public static final double T0 = 1704164645.0; // 2024-01-02 03:04:05 UTC

	/** One 512-byte Steim1 record of XX.sta..chan at 100 Hz: samples base + i, i from first, starting T0 + first / 100. */
	public static byte[] record(String sta, String chan, int base, int first, int n) throws Exception {
		int[] s = new int[n];
		for (int i = 0; i < n; i++)
			s[i] = base + first + i;
		// At 100 Hz a sample lasts 10 ms, so first = 100 starts the record at T0 + 1 s, with
		// samples counting up from base + 100.
		return MiniSeedData.records("XX", sta, "  ", chan, (long) (T0 * 1000) + first * 10L, 100, s, false);
	}

	/** A file of 100-sample records of XX.sta..BHZ starting at the given sample indices. */
	public static File file(File dir, String sta, int base, int... firsts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int f : firsts)
			out.write(record(sta, "BHZ", base, f, 100));
		// The file is named after the station, so each call in one directory needs its own
		// station.
		File file = new File(dir, sta + ".mseed");
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	public void streamReachesListenersChannelsBufferAndStatus() throws Exception {
		File dir = Files.createTempDirectory("mseed").toFile();
		List<String> files = new ArrayList<String>();
		files.add(file(dir, "A", 1000, 0, 100, 200).getPath());
		files.add(file(dir, "B", 2000, 0, 200).getPath()); // no data from T0 + 1 to T0 + 2
		files.add(file(dir, "C", 3000, 0).getPath());
		SssServer server = new SssServer(0, false, files);
		System.setProperty("sss.port", "" + server.getPort());
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("rtsBuffer.xml");
		try {
			List<String> got = Collections.synchronizedList(new ArrayList<String>());
			// Each arriving record is logged as its station plus its start in whole seconds after
			// T0, e.g. A1 for A's second record.
			ctx.getBean("sssPort", SSSPort.class).addMiniSeedPortEventListener(e -> {
				MiniSeedRecord m = MiniSeedRecord.build(e.getGenericMiniSeedRecord());
				got.add(m.getStation() + Math.round(m.getStartTime() - T0));
			});

			SeedVolume sv = ctx.getBean("seedVolumeSSS", SeedVolume.class);
			assertEquals(3, sv.getTCN());
			for (int ch = 0; ch < 3; ch++) {
				assertEquals("XX." + "ABC".charAt(ch) + "..BHZ", sv.getChannelLocator(ch).toString());
				assertEquals(100.0, sv.getSampleRate(ch), 0);
			}

			// Polls for up to 10 s for six records, then waits 300 ms more so that any extra
			// record would show in the list.
			for (int i = 0; i < 100 && got.size() < 6; i++)
				Thread.sleep(100);
			Thread.sleep(300);
			// Records go out by time across stations: every first second, then A's second, then
			// the third seconds; B has no record at T0 + 1.
			assertEquals(Arrays.asList("A0", "B0", "C0", "A1", "A2", "B2"), got);

			RingBuffer rb = ctx.getBean("ringBuffer", RingBuffer.class);
			// Both windows start at T0 + 0.5 and hold 200 samples; for A that begins at sample
			// index 50, so the values are 1050 + i.
			double[] a = rb.getTimeWindow(new ChannelLocator("XX", "A", "", "BHZ"), T0 + 0.5, 2).getData();
			double[] b = rb.getTimeWindow(new ChannelLocator("XX", "B", "", "BHZ"), T0 + 0.5, T0 + 2.5).getData();
			double[] wantA = new double[200], wantB = new double[200];
			for (int i = 0; i < 200; i++) {
				wantA[i] = 1050 + i;
				// B has no samples from T0 + 1 to T0 + 2, so window indices 50 to 149 come back as
				// NaN.
				wantB[i] = i >= 50 && i < 150 ? Double.NaN : 2050 + i;
			}
			assertArrayEquals(wantA, a, 0);
			assertArrayEquals(wantB, b, 0);
			// A window that runs past the end of the buffered data, starts before it, or names an
			// unknown channel gives null.
			assertNull(rb.getTimeWindow(new ChannelLocator("XX", "A", "", "BHZ"), T0 + 2.5, 1));
			assertNull(rb.getTimeWindow(new ChannelLocator("XX", "A", "", "BHZ"), T0 - 0.5, 1));
			assertNull(rb.getTimeWindow(new ChannelLocator("XX", "D", "", "BHZ"), T0, 1));

			SSSClient client = ctx.getBean("sssClient", SSSClient.class);
			client.connect();
			Vector<String> have = new Vector<String>(), no = new Vector<String>();
			// With these arguments the client puts A and B, whose data runs to T0 + 3, in have,
			// and C, whose data stops at T0 + 1, in no.
			client.getStationStatus(have, no, 1, true);
			assertEquals(Arrays.asList("XX/A", "XX/B"), have);
			assertEquals(Arrays.asList("XX/C"), no);
		} finally {
			ctx.close();
			server.close();
			// Cleared so that later tests building a context do not reach this closed server's
			// port.
			System.clearProperty("sss.port");
		}
	}

	/** A 1 Hz record of 4 s holds back no 100 Hz record that ends before it. */
	@Test
	public void eachRecordGoesOutWhenItsEndIsDue() throws Exception {
		File dir = Files.createTempDirectory("mseed").toFile();
		File slow = new File(dir, "L.mseed");
		// One 1 Hz record of four samples, covering T0 to T0 + 4, is served beside A's two 100 Hz
		// records, which end at T0 + 1 and T0 + 2.
		Files.write(slow.toPath(), MiniSeedData.records("XX", "L", "  ", "LHZ", (long) (T0 * 1000), 1, new int[4], false));
		SssServer server = new SssServer(0, false, Arrays.asList(slow.getPath(), file(dir, "A", 1000, 0, 100).getPath()));
		System.setProperty("sss.port", "" + server.getPort());
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("rtsBuffer.xml");
		try {
			List<String> got = Collections.synchronizedList(new ArrayList<String>());
			ctx.getBean("sssPort", SSSPort.class).addMiniSeedPortEventListener(
					e -> got.add(MiniSeedRecord.build(e.getGenericMiniSeedRecord()).getStation()));
			for (int i = 0; i < 100 && got.size() < 3; i++)
				Thread.sleep(100);
			// A's records end first and so go out before L's, even though L starts at the same
			// time.
			assertEquals(Arrays.asList("A", "A", "L"), got);
		} finally {
			ctx.close();
			server.close();
			System.clearProperty("sss.port");
		}
	}
}
