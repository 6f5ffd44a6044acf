package cn.org.ralrivel.rts.cstp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.rts.DummyFilter;
import cn.org.ralrivel.rts.MiniSeedData;
import cn.org.ralrivel.rts.NgDetectorParam;
import cn.org.ralrivel.sss.port.AbstractComServPort;
import cn.org.ralrivel.sss.port.cstp.RegPacket;
import cn.org.ralrivel.sss.port.cstp.RegRspPacket;
import cn.org.ralrivel.sss.port.cstp.TriggerInfoPacket;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** CSTP.main in its own process against the digitizer and CSTP server stand-ins, in a temp dir. */
public class CSTPTest {

	private final List<Process> procs = new ArrayList<Process>();
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private Path dir;

	private Process start(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path"), "-DJOPENS_HOME=" + new File("").getAbsolutePath()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		procs.add(p);
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;)
					lines.add(l);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return p;
	}

	private String waitFor(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		for (int i = 0; i < 400; i++) {
			synchronized (lines) {
				for (String l : lines)
					if (p.matcher(l).find())
						return l;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	@After
	public void tearDown() throws IOException {
		for (Process p : procs)
			p.destroyForcibly();
		new File("rbf/cstp9.rbf").delete();
		if (dir != null)
			try (var s = Files.walk(dir)) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}

	@Test(timeout = 60000)
	public void stationRegistersStreamsAndReportsABurst() throws Exception {
		dir = Files.createTempDirectory("cstp");
		int das = freePort(), srv = freePort();
		// 60 s of noise, then 5 s at 5 Hz of 0.5 m/s^2 (50000 counts, gain 100000) on each channel
		StringBuilder data = new StringBuilder();
		Random r = new Random(1);
		for (int i = 0; i < 6500; i++) {
			double b = i >= 6000 ? 50000 * Math.sin(Math.PI * i / 10) : 0;
			for (int c = 0; c < 3; c++)
				data.append(Math.round(b + r.nextInt(41) - 20)).append(c < 2 ? ' ' : '\n');
		}
		Files.writeString(dir.resolve("das.txt"), data);
		Files.writeString(dir.resolve("cstp.properties"), Files.readString(Path.of("cstp.properties"))
				.replaceAll("cstp.dasPort=.*", "cstp.dasPort=" + das).replaceAll("cstp.0.port=.*", "cstp.0.port=" + srv)
				.replaceAll("cstp.0.mode=.*", "cstp.0.mode=2").replaceAll("cstp.0.rbfSize=.*", "cstp.0.rbfSize=400"));
		start("standin.CstpServer", "" + srv);
		start("standin.Digitizer", "" + das, "das.txt", "100", "50");
		assertTrue(waitFor("listening on port") != null && waitFor("Digitizer stand-in on port") != null);
		start("cn.org.ralrivel.rts.cstp.CSTP");

		assertTrue(waitFor("RG XX.TEST .*: accepted") != null);
		assertTrue(waitFor("^\\S+ SI sn=\\d+ XX.TEST") != null);
		String ti = waitFor("^\\S+ TI sn=\\d+ XX.TEST .* avd ud\\[");
		assertTrue(ti != null && waitFor("^\\S+ WT sn=\\d+ XX.TEST.00.BHZ") != null);
		Matcher m = Pattern.compile("intensity ([\\d.]+) avd ud\\[(\\d+), ").matcher(ti);
		assertTrue(ti, m.find() && Double.parseDouble(m.group(1)) >= 4 && Math.abs(Integer.parseInt(m.group(2)) - 500) < 50);
	}

	private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());

	/** A processor for connection 9 (ring buffer rbf/cstp9.rbf, clear of a station's own) that also keeps
	 *  what it is handed in sent and reports trigger[k] as its k-th trigger state. */
	private CSTPProcessor processor(CSTPConfig conf, boolean... trigger) {
		conf.conn_par = new CSTPConfig.CONN_PAR[10];
		conf.conn_par[9] = new CSTPConfig.CONN_PAR();
		conf.conn_par[9].rbfSize = 16;
		int[] k = { 0 };
		return new CSTPProcessor(9, conf) {
			public void add(byte[] b) {
				sent.add(b.clone());
				super.add(b);
			}

			public boolean isTriggerOn() {
				return trigger[k[0]++];
			}
		};
	}

	private static int[] noise(int n) {
		Random r = new Random(1);
		int[] s = new int[n];
		for (int i = 0; i < n; i++)
			s[i] = r.nextInt(41) - 20;
		return s;
	}

	/** The last TI packet of a detector fed s (100 Hz) on BHE, BHN and BHZ alike, in records of 1 s but
	 *  for the records skip (ascending). */
	private TriggerInfoPacket lastTriggerInfo(int[] s, int... skip) {
		CSTPEventDetector d = new CSTPEventDetector("XX", "TEST", 3, new double[] { 1e5, 1e5, 1e5 },
				new NgDetectorParam("XX", "TEST", 1.0, 50.0, 50.0, 3.0, 1.0, 0, "BP", 1, 0.1, 10.0));
		d.setCstpProcessor(processor(new CSTPConfig()));
		for (int k = 0; k < s.length / 100; k++)
			for (String c : new String[] { "BHE", "BHN", "BHZ" })
				if (Arrays.binarySearch(skip, k) < 0)
					d.feed(new MiniSeedRecord("XX", "TEST", "00", c, k, 100, Arrays.copyOfRange(s, k * 100, k * 100 + 100), 0));
		assertFalse(sent.isEmpty());
		return TriggerInfoPacket.parse(ByteBuffer.wrap(sent.get(sent.size() - 1)));
	}

	/** The vertical's record may come first, and the channels' records may differ in length. */
	@Test
	public void eventDetectorTakesAnyOrderAndLengthOfRecords() {
		CSTPEventDetector d = new CSTPEventDetector("XX", "TEST", 3, new double[] { 1e5, 1e5, 1e5 },
				new NgDetectorParam("XX", "TEST", 1.0, 50.0, 50.0, 3.0, 1.0, 0, "BP", 1, 0.1, 10.0));
		d.feed(new MiniSeedRecord("XX", "TEST", "00", "BHZ", 0, 100, noise(100), 0));
		d.feed(new MiniSeedRecord("XX", "TEST", "00", "BHE", 1, 100, noise(100), 0));
		d.feed(new MiniSeedRecord("XX", "TEST", "00", "BHN", 1, 100, noise(50), 0));
		d.feed(new MiniSeedRecord("XX", "TEST", "00", "BHZ", 1, 100, noise(100), 0));
	}

	/** Pulses of -50000 counts every 0.37 s: the peaks are the size of the downward swings, and alike on
	 *  the three channels (the vertical's filter got each record twice). */
	@Test
	public void triggerPeaksAreTheLargestSwingsAndAlikeOnLikeChannels() {
		int[] s = noise(6600);
		for (int i = 6000; i < 6500; i += 37)
			Arrays.fill(s, i, i + 5, -50000);
		TriggerInfoPacket ti = lastTriggerInfo(s);
		assertArrayEquals(ti.ewAvd, ti.udAvd);
		assertArrayEquals(ti.nsAvd, ti.udAvd);
		// acceleration from record 1 on (the first record starts the filters afresh); the packet holds the
		// peak of the records after the one that set off the trigger, 61 on
		double[] acc = DummyFilter.buildIntensityFilter(100).filter(Arrays.stream(s, 100, 6600).asDoubleStream().toArray());
		double peak = 0;
		for (int i = 6000; i < acc.length; i++)
			peak = Math.max(peak, Math.abs(acc[i]));
		assertEquals(peak * 1000 / 1e5, ti.udAvd[0], peak / 1e4);
	}

	/** A weak first arrival (down) 1.3 s before the strong one (up) that sets off the STA/LTA: the onset
	 *  and polarity are the pick nearest the trigger time, the first arrival's. */
	@Test
	public void onsetIsThePickNearestTheTrigger() {
		int[] s = noise(7600);
		for (int i = 0; i < 490; i++)
			s[i + 6980] += (int) ((i < 50 ? -100 : 0) * Math.sin(Math.PI * i / 10));
		for (int i = 0; i < 490; i++)
			s[i + 7110] += (int) (50000 * Math.sin(Math.PI * i / 10));
		TriggerInfoPacket ti = lastTriggerInfo(s);
		assertEquals(69.8, ti.st + ti.stMs / 1000.0, 0.1);
		assertEquals(-1, ti.polarity);
	}

	/** After a gap of 3 s (records 77 to 79 missing) the onset of a burst at 80 s is timed from its record,
	 *  not from the filled gap's start. */
	@Test
	public void onsetAfterAGapIsTheBurstsStart() {
		int[] s = noise(9000);
		for (int i = 8000; i < 9000; i++)
			s[i] += (int) (50000 * Math.sin(Math.PI * i / 10));
		TriggerInfoPacket ti = lastTriggerInfo(s, 77, 78, 79);
		assertEquals(80, ti.st + ti.stMs / 1000.0, 0.1);
	}

	/** An offset of 200000 counts changes neither the intensity (it took in the filters' start-up swing)
	 *  nor the response spectra (taken from the raw counts). */
	@Test
	public void offsetChangesNeitherIntensityNorSpectra() {
		int[] s = noise(9000);
		for (int i = 8000; i < 9000; i++)
			s[i] += (int) (5000 * Math.sin(Math.PI * i / 10));
		TriggerInfoPacket ti = lastTriggerInfo(s);
		for (int i = 0; i < s.length; i++)
			s[i] += 200000;
		TriggerInfoPacket off = lastTriggerInfo(s);
		assertEquals(ti.intensity, off.intensity);
		assertArrayEquals(ti.udPsa, off.udPsa);
	}

	/** Each record goes out as WT once, also when a trigger comes soon after the last one ended. */
	@Test(timeout = 10000)
	public void receiverSendsEachRecordOnce() throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int k = 0; k < 6; k++)
			frame.write(MiniSeedData.records("XX", "TEST", "00", "BHZ", k * 1000, 100, new int[] { k }, false));
		PortReceiver rcv = new PortReceiver();
		rcv.setCstpProcessor(processor(new CSTPConfig(), false, false, true, false, false, true));
		rcv.setPort(new AbstractComServPort() {
			private boolean read;

			public void openComServPort() {
			}

			public byte[] readMiniSeedFrame() {
				if (read)
					rcv.stop();
				read = true;
				return rcv.running ? frame.toByteArray() : null;
			}

			public void close() {
			}
		});
		rcv.run();
		HashSet<String> wt = new HashSet<String>();
		for (byte[] b : sent)
			if (b[1] == 'T')
				assertTrue(wt.add(Arrays.toString(b)));
		assertEquals(6, wt.size());
	}

	/** stop() ends the connection's thread also while it waits to reconnect to a server that has gone. */
	@Test(timeout = 30000)
	public void processorStopsWhileTheServerIsGone() throws Exception {
		CSTPConfig conf = new CSTPConfig();
		CSTPProcessor p = processor(conf);
		conf.net = "XX";
		conf.station = "TEST";
		conf.gain = new double[] { 1e5 };
		conf.conn_par[9].server = "localhost";
		conf.conn_par[9].passwd32 = "cstp";
		Thread t = new Thread(p);
		try (ServerSocket ss = new ServerSocket(0)) {
			conf.conn_par[9].port = ss.getLocalPort();
			t.start();
			try (Socket s = ss.accept()) {
				s.getInputStream().readNBytes(RegPacket.LENGTH);
				s.getOutputStream().write(new RegRspPacket("XX.TEST", (short) 0, -1).toBytes());
				s.setSoLinger(true, 0);
			}
		}
		byte[] wc = new byte[256];
		wc[0] = 'W';
		wc[1] = 'C';
		for (int i = 0; i < 5; i++) { // the writes fail once the server's reset is in: the thread waits to reconnect
			p.add(wc);
			Thread.sleep(200);
		}
		p.stop();
		t.join(20000);
		assertFalse(t.isAlive());
	}
}
