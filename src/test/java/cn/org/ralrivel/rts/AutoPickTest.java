package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.TimeWindow;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.SssServer;

/**
 * One live stream, served to the three picking programs at once through their own XMLs, each on
 * its own in-VM broker: XX.AAA/BBB/CCC..BHZ quiet with an onset at 10, 11, 12 s; XX.CAL..BHZ
 * quiet, with the calibration flag on its records from 4 to 6 s.
 */
public class AutoPickTest {
	static final String[] STA = { "AAA", "BBB", "CCC", "CAL" };
	static final int LEN = 22;
	static long t0, end;
	static SssServer server;
	static List<Connection> conns = new ArrayList<Connection>();
	static List<FileSystemXmlApplicationContext> ctxs = new ArrayList<FileSystemXmlApplicationContext>();
	static List<RtsPick> ng, fp5, det;

	static byte[] record(String sta, long ms, int[] s, boolean cali) throws Exception {
		return MiniSeedData.records("XX", sta, "  ", "BHZ", ms, 100, s, cali);
	}

	/** Picks arriving on rts.pick of a new in-VM broker, which broker.url then names. */
	static List<RtsPick> listen(String name) throws Exception {
		List<RtsPick> got = Collections.synchronizedList(new ArrayList<RtsPick>());
		String url = "vm://" + name + "?broker.persistent=false&broker.useJmx=false";
		Connection c = new ActiveMQConnectionFactory(url).createConnection();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		s.createConsumer(s.createTopic("rts.pick")).setMessageListener(m -> {
			try {
				byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
				((BytesMessage) m).readBytes(b);
				got.add((RtsPick) new ObjectInputStream(new ByteArrayInputStream(b)).readObject());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		c.start();
		conns.add(c);
		System.setProperty("broker.url", url);
		return got;
	}

	static FileSystemXmlApplicationContext autoPick(String method) {
		System.setProperty("trig.method", method);
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("AutoPick.xml", "DB.xml",
				"message.xml", "rtsBuffer.xml");
		ctxs.add(ctx);
		ctx.getBean("autoPickClass", AutoPickClass.class).start();
		return ctx;
	}

	/** DetectorClass.main sets up its pick log, home/pick.log: a log the test made is removed. */
	static final boolean hadPickLog = new File("pick.log").exists();

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("pick").toFile();
		dir.deleteOnExit();
		t0 = System.currentTimeMillis() / 1000 * 1000 - 3000;
		List<String> files = new ArrayList<String>();
		Random r = new Random(1);
		for (int k = 0; k < 4; k++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int sec = 0; sec < LEN; sec++) {
				int[] s = new int[100];
				for (int i = 0; i < 100; i++) {
					double t = sec + i / 100.0 - 10 - k;
					s[i] = (int) Math.round(1000 + 20 * r.nextGaussian()
							+ (k < 3 && t >= 0 ? 2000 * Math.exp(-t) * Math.sin(6 * Math.PI * t) : 0));
				}
				out.write(record(STA[k], t0 + sec * 1000, s, k == 3 && sec >= 4 && sec < 6));
			}
			File f = new File(dir, STA[k] + ".mseed");
			f.deleteOnExit();
			Files.write(f.toPath(), out.toByteArray());
			files.add(f.getPath());
		}
		server = new SssServer(0, false, files);
		System.setProperty("sss.port", "" + server.getPort());
		ng = listen("autopick-ng");
		new JdbcTemplate(autoPick("STA/LTA").getBean(DataSource.class))
				.update("DELETE FROM cali_info WHERE net_code = 'XX' AND sta_code = 'CAL'");
		end = System.currentTimeMillis() + LEN * 1000 + 1500;
		System.setProperty("cali.enable", "false");
		fp5 = listen("autopick-fp5");
		autoPick("FP5");
		det = listen("detector");
		DetectorClass.main(new String[0]);
		ctxs.add((FileSystemXmlApplicationContext) DetectorClass.ctx);
		for (String p : new String[] { "sss.port", "broker.url", "trig.method", "cali.enable" })
			System.clearProperty(p);
	}

	@AfterClass
	public static void stop() throws Exception {
		new JdbcTemplate(ctxs.get(0).getBean(DataSource.class))
				.update("DELETE FROM cali_info WHERE net_code = 'XX' AND sta_code = 'CAL'");
		for (FileSystemXmlApplicationContext ctx : ctxs)
			ctx.close();
		for (Connection c : conns)
			c.close();
		server.close();
		if (!hadPickLog)
			new File("pick.log").delete();
	}

	static void awaitStreamEnd() throws InterruptedException {
		long wait = end - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
	}

	/**
	 * One pick (by id) on each station with an onset, within 0.3 s of it; none on the quiet one.
	 * Only FP5Detector gives picks an snr.
	 */
	static void onePickAtEachOnset(List<RtsPick> got, boolean byFp5) throws InterruptedException {
		awaitStreamEnd();
		Map<String, RtsPick> byId = new TreeMap<String, RtsPick>();
		for (RtsPick p : new ArrayList<RtsPick>(got)) {
			if (!"~".equals(p.freqBand))
				byId.put(p.id, p);
		}
		assertEquals(byId.toString(), 3, byId.size());
		int k = 0;
		for (RtsPick p : byId.values()) {
			assertEquals("XX." + STA[k] + "..BHZ", p.getChannelLocator().toString());
			assertEquals(t0 + (10 + k++) * 1000, (double) p.on, 300);
			assertEquals(byFp5, p.getSnr() > 0);
		}
	}

	@Test
	public void autoPickStaLta() throws Exception {
		onePickAtEachOnset(ng, false);
	}

	@Test
	public void autoPickFp5() throws Exception {
		onePickAtEachOnset(fp5, true);
	}

	@Test
	public void detectorClass() throws Exception {
		onePickAtEachOnset(det, false);
	}

	@Test
	public void calibrationRunToDatabase() throws Exception {
		awaitStreamEnd();
		List<Map<String, Object>> rows = new JdbcTemplate(ctxs.get(0).getBean(DataSource.class)).queryForList(
				"SELECT cali_type, start_time, end_time FROM cali_info WHERE net_code = 'XX' AND sta_code = 'CAL'");
		assertEquals(1, rows.size());
		assertEquals("UNKNOWN", rows.get(0).get("cali_type"));
		// from the end of the first flagged record to the end of the first one after
		assertEquals(t0 + 5000, ((java.util.Date) rows.get(0).get("start_time")).getTime());
		assertEquals(t0 + 7000, ((java.util.Date) rows.get(0).get("end_time")).getTime());
	}

	static final long T = 1700000000000L;

	/** n samples at rate Hz from T of noise around 1000, each pair (onset s, amplitude) adding a decaying 3 Hz wave. */
	static int[] trace(int n, double rate, double... on) {
		Random r = new Random(1);
		int[] s = new int[n];
		for (int i = 0; i < n; i++) {
			double v = 1000 + 20 * r.nextGaussian();
			for (int k = 0; k < on.length; k += 2)
				v += i / rate < on[k] ? 0 : on[k + 1] * Math.exp((on[k] - i / rate) / 8) * Math.sin(6 * Math.PI * (i / rate - on[k]));
			s[i] = (int) Math.round(v);
		}
		return s;
	}

	/** The picks, as sent, of the "__ _DFT" detector (FP5 or STA/LTA) on XX.ST01..BHZ fed the samples from each start (ms). */
	static List<RtsPick> detect(boolean fp5, long[] ms, int[]... s) throws Exception {
		SeedVolume sv = new SeedVolume();
		sv.readEvtFile("");
		sv.setSampleRate(0, 100);
		List<RtsPick> got = new ArrayList<RtsPick>();
		RingBuffer rb = new RingBuffer();
		rb.setTimeWindow(new TimeWindow());
		Detector d;
		if (fp5) {
			FP5Detector f = new FP5Detector(sv, sv.getChannelLocator(0), 0, FP5DetectorParam.readDetectorParam().get("__/_DFT").get(0));
			f.setRtsPickSender(p -> got.add((RtsPick) p.clone()));
			f.setRingBuf(rb);
			d = f;
		} else {
			NgDetectorParam np = NgDetectorParam.readDetectorParam().get("__/_DFT").get(0);
			NgDetector n = new NgDetector(sv, sv.getChannelLocator(0), 0, np);
			n.setStaLtaParam(np);
			n.setRtsPickSender(p -> got.add((RtsPick) p.clone()));
			n.setRingBuf(rb);
			d = n;
		}
		for (int k = 0; k < s.length; k++)
			feed(rb, d, MiniSeedData.records("XX", "ST01", "", "BHZ", ms[k], 100, s[k], false));
		return got;
	}

	/** Each 512-byte record of b to the ring buffer, then to the detector d (if any). */
	static void feed(RingBuffer rb, Detector d, byte[] b) {
		for (int off = 0; off < b.length; off += 512) {
			GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(Arrays.copyOfRange(b, off, off + 512));
			rb.getTimeWindow().miniSeedEvent(new MiniSeedPortEvent(rb, g));
			if (d != null)
				d.feed(MiniSeedRecord.build(g));
		}
	}

	/** Onset at 12 s in the record after a 3 s gap (8-11 s), filled by the detector: the pick stays at 12 s. */
	@Test
	public void pickAfterAFilledGapKeepsItsTime() throws Exception {
		int[] s = trace(3000, 100, 12, 3000);
		for (boolean fp5 : new boolean[] { false, true }) {
			List<RtsPick> got = detect(fp5, new long[] { T, T + 11000 }, Arrays.copyOfRange(s, 0, 800), Arrays.copyOfRange(s, 1100, 3000));
			assertEquals("fp5 " + fp5, 12000, got.get(0).on - T, 300.0);
		}
	}

	/** 80 s after an onset at 20 s, the 60 s ML stage has sent an ML amplitude (of the data up to 60 s after it). */
	@Test
	public void mlStageMeasuresTheDataSoFar() throws Exception {
		for (boolean fp5 : new boolean[] { false, true }) {
			boolean ml = false;
			for (RtsPick p : detect(fp5, new long[] { T }, trace(10000, 100, 20, 3000)))
				ml |= p.amp_ml != null;
			assertTrue("fp5 " + fp5, ml);
		}
	}

	/** STA/LTA on a weak onset at 10 s and a strong one 0.6 s later: the FP5 onset nearest the trigger is taken. */
	@Test
	public void staLtaTakesTheNearestFp5Onset() throws Exception {
		assertEquals(10000, detect(false, new long[] { T }, trace(3000, 100, 10, 1000, 10.6, 20000)).get(0).on - T, 300.0);
	}

	/** The LTA starts at the first block's amplitude (its RMS, not its mean square): a tenfold burst in the next block triggers. */
	@Test
	public void gfzStaLtaStartsAtTheSignalLevel() throws Exception {
		GFZStaLta g = new GFZStaLta();
		g.init(100, 6000, 6000, 4, 1.5, 0);
		for (int a : new int[] { 100, 1000 }) {
			double[] x = new double[200];
			for (int i = 0; i < x.length; i++)
				x[i] = i % 2 == 0 ? a : -a;
			g.apply(x.length, x, new GFZStaLta.Status(x.length));
		}
		assertEquals(1, g.state());
	}

	/** NgDetector.par on a full disk (/dev/full): the failed save is logged. */
	@Test
	public void failedParameterSaveIsLogged() throws Exception {
		Path par = Paths.get("cfg", "NgDetector.par"), keep = Paths.get("cfg", "NgDetector.par.keep");
		Hashtable<String, Vector<NgDetectorParam>> tbl = NgDetectorParam.readDetectorParam();
		LogCapture log = new LogCapture(NgDetectorParam.class);
		Files.move(par, keep);
		try {
			Files.createSymbolicLink(par, Paths.get("/dev/full"));
			NgDetectorParam.saveDetectorParam(tbl);
		} finally {
			Files.deleteIfExists(par);
			Files.move(keep, par);
			log.close();
		}
		assertEquals(1, log.messages.size());
	}

	/** Three components at 20 Hz with an onset at 210 s: the polarization onset is found there. */
	@Test
	public void polarizationOnsetOfThreeComponents() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = 0; c < 3; c++)
			out.write(MiniSeedData.records("XX", "ST01", "", "BH" + "NEZ".charAt(c), T, 20, trace(8400, 20, 210, 1000 * (c + 1)), false));
		File f = File.createTempFile("pol", ".mseed");
		Files.write(f.toPath(), out.toByteArray());
		SeedVolume sv = new SeedVolume();
		sv.readEvtFile(f.getPath());
		f.delete();
		RingBuffer rb = new RingBuffer();
		rb.setTimeWindow(new TimeWindow());
		rb.setEvt(sv);
		feed(rb, null, out.toByteArray());
		int z = sv.getChanOrder(new ChannelLocator("XX", "ST01", "", "BHZ"));
		RtsPolarization1 p = new RtsPolarization1(sv, sv.getChannelLocator(z), z);
		p.setRingBuf(rb);
		TriggerData td = new TriggerData();
		p.calcTriggerAT(new Date(T + 210500), td);
		assertEquals(210000, td.on - T, 300.0);
	}
}
