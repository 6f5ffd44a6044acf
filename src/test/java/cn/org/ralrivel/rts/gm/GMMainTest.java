/*
 * Runs whole events through the GMMain.xml Spring context. start serves miniSEED records through
 * GMRulesTest.serve. It sets broker.url and aws.url to an in-VM broker and that server, moves
 * every output directory under a temp dir, and swaps the shake-map program for a script that
 * writes its arguments to called. It then waits for both listener containers to register. Each
 * test sends an event through GMEventSender or RtsOriginSenderImpl, or calls GM.gmew itself, then
 * polls called and reads the XML written. stop closes the context and the server and deletes the
 * temp tree.
 */
package cn.org.ralrivel.rts.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.org.ralrivel.rts.RtsOrigin;
import cn.org.ralrivel.rts.RtsOriginSenderImpl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/** Events through GMMain.xml: waveforms from the archive server, shake-map input, program run. */
public class GMMainTest {
	File dir, called;
	HttpServer http;
	FileSystemXmlApplicationContext main;

	/** GMMain.xml on an in-VM broker, the archive server serving these files, output under dir; the program writes its arguments to called. */
	void start(byte[]... mseedFiles) throws Exception {
		dir = Files.createTempDirectory("gm").toFile();
		File mseed = new File(dir, "mseed");
		mseed.mkdir();
		http = GMRulesTest.serve(mseed, mseedFiles);
		called = new File(dir, "called");
		File prog = new File(dir, "prog.sh");
		Files.writeString(prog.toPath(), "echo \"$@\" > " + called + "\n");
		// Both properties are set before the context is created below.
		System.setProperty("broker.url", "vm://gm?broker.persistent=false&broker.useJmx=false");
		System.setProperty("aws.url", "http://localhost:" + http.getAddress().getPort() + "/query");
		main = new FileSystemXmlApplicationContext("GMMain.xml");
		GMParams p = (GMParams) main.getBean("gmParams");
		p.xmlDir = dir + "/data";
		p.tempDir = dir + "/tmp";
		p.sacOutDir = dir + "/sac";
		((GMMain) main.getBean("gmMain")).setShakemapProg(prog.getPath());
		// Waiting until both containers have registered means a message sent right after start
		// already has a consumer.
		for (String name : new String[] { "gmEventContainer", "rtsOriginContainer" })
			while (!((DefaultMessageListenerContainer) main.getBean(name)).isRegisteredWithDestination())
				Thread.sleep(100);
	}

	@After
	public void stop() throws Exception {
		main.close();
		http.stop(0);
		// Reverse order deletes each file before its directory, so every directory is empty when
		// its turn comes.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	static double value(String xml, String comp, String kind) {
		// (?s:.*?) lets the lazy match cross lines, so the value taken is the first element of
		// that kind after the comp's name. If the comp lacks one, the match can run on into a
		// later comp.
		Matcher m = Pattern.compile("name=\"" + comp + "\">(?s:.*?)<" + kind + " value=\"([^\"]+)\"").matcher(xml);
		assertTrue(comp + " " + kind, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test(timeout = 120000)
	public void senderEventGivesPeaksOfTheArchivedSineAndRunsTheProgram() throws Exception {
		// 1 Hz, 0.1 cm/s at S01 (cfg/GMINFOHandler.par; SAC_BBVS120.pz: 1e9 counts per m/s),
		// 10 to 70 s after the origin with 5 s ramps
		double ot = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2017-02-08 19:11:40").getTime() / 1000.0;
		// 18000 samples at 100 Hz cover 180 s. Since the records start 60 s before the origin, t
		// runs from -60 to 120 s after it.
		int[] v = new int[18000];
		for (int i = 0; i < v.length; i++) {
			double t = i / 100.0 - 60;
			// The envelope is a sine-squared ramp. At t = 12.5, min(2.5, 57.5) / 5 = 0.5 and
			// sin²(π/4) = 0.5; it stays at 1 from 15 s to 65 s.
			double e = t < 10 || t > 70 ? 0 : Math.pow(Math.sin(Math.PI / 2 * Math.min(1, Math.min(t - 10, 70 - t) / 5)), 2);
			// The peak is 1e6 counts, which at 1e9 counts per m/s is 1e-3 m/s, the 0.1 cm/s of the
			// comment above.
			v[i] = (int) Math.round(1e6 * e * Math.sin(2 * Math.PI * (t - 10)));
		}
		start(GMRulesTest.records("YN", "S01", "BHZ", Instant.ofEpochSecond((long) ot - 60), v));
		FileSystemXmlApplicationContext send = new FileSystemXmlApplicationContext("GMEventSender.xml");
		try {
			GMEventSender s = (GMEventSender) send.getBean("gmEventSender");
			s.send(s.fillEvent());
			while (called.length() == 0)
				Thread.sleep(200);
			assertEquals("-event 20170208", Files.readString(called.toPath()).trim());
			String xml = Files.readString(new File(dir, "data/20170208/input/db_dat.xml").toPath());
			assertEquals(0.1, value(xml, "BHZ", "vel"), 1e-4);
			// A sine of velocity amplitude A at 1 Hz peaks in acceleration at 2πA, so 2π × 0.1 /
			// 9.81 ≈ 0.0640.
			double pga = 2 * Math.PI * 0.1 / 9.81;
			assertEquals(pga, value(xml, "BHZ", "acc"), 1e-4);
			// 5 % damped oscillators: 1/sqrt((1 - r^2)^2 + (0.1 r)^2) times the input, r = T / 1 s
			assertEquals(10 * pga, value(xml, "BHZ", "psa10"), 0.01 * pga);
			// For T = 0.3 s, r = 0.3: (1 - 0.09)² + 0.03² = 0.829, and 1 / sqrt(0.829) ≈ 1.0983.
			assertEquals(1.0983 * pga, value(xml, "BHZ", "psa03"), 0.01 * pga);
			// Only BHZ records are served, so no BHN component may appear.
			assertTrue(xml.indexOf("BHN") < 0);
			assertTrue(Files.readString(new File(dir, "data/20170208/input/event.xml").toPath()).contains("id=\"20170208\""));
			// A SAC header alone is 632 bytes, so a longer file also holds samples.
			assertTrue(new File(dir, "sac/20170208/YN.S01..BHZ.vel.SAC").length() > 632);
		} finally {
			send.close();
		}
	}

	@Test(timeout = 60000)
	public void locatorOriginOnRtsLocationBecomesAnEventNamedAfterItsEventId() throws Exception {
		start();
		// ids as AutoLocation and AutoLocationHandler give them; 10 min after the origin time
		RtsOrigin o = new RtsOrigin();
		o.originTime = new Date(System.currentTimeMillis() - 600000);
		// The id is the origin time as yyyyMMddHHmm plus .0001, and eventId adds an XX. prefix.
		String id = String.format("%1$tY%1$tm%1$td%1$tH%1$tM.0001", o.originTime);
		o.setId(id);
		o.eventId = "XX." + id;
		o.lat = 27.3f;
		o.lon = 103.5f;
		RtsOriginSenderImpl s = new RtsOriginSenderImpl();
		s.setJmsTemplate((JmsTemplate) main.getBean("jmsTemplate"));
		s.send(o);
		GMEventHandler h = (GMEventHandler) main.getBean("gmEventHandler");
		// new_events is filled once the handler has taken the origin from the broker, and only
		// then does the periodic task have work to do.
		while (h.new_events.isEmpty())
			Thread.sleep(100);
		h.init(); // runs the once-a-minute task now
		while (called.length() == 0)
			Thread.sleep(200);
		// The first 10 characters of the id, yyyyMMddHH, name the event.
		assertEquals("-event " + id.substring(0, 10), Files.readString(called.toPath()).trim());
		assertTrue(new File(dir, "data/" + id.substring(0, 10) + "/input/db_dat.xml").length() > 0);
	}

	@Test(timeout = 120000)
	public void aProgramWritingMoreThanAPipeHoldsDoesNotHoldUpTheListener() throws Exception {
		start();
		// the pipes hold 64 KB; timeout lets a held program end after the test has failed
		Files.writeString(new File(dir, "prog.sh").toPath(), "timeout 40 sh -c 'head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2'\n"
				+ "echo \"$@\" > " + called + "\n");
		FileSystemXmlApplicationContext send = new FileSystemXmlApplicationContext("GMEventSender.xml");
		try {
			GMEventSender s = (GMEventSender) send.getBean("gmEventSender");
			s.send(s.fillEvent());
			for (int i = 0; i < 100 && called.length() == 0; i++)
				Thread.sleep(200);
			assertEquals("-event 20170208", Files.readString(called.toPath()).trim());
		} finally {
			send.close();
		}
	}

	@Test(timeout = 120000)
	public void aChannelOfAnEventTheArchiveServerFailedIsProcessedForTheNextEvent() throws Exception {
		EVENT s = new GMEventSender().fillEvent();
		// Only BHE records are served, all zeros, from 60 s before the sender's origin.
		start(GMRulesTest.records("YN", "S01", "BHE", Instant.ofEpochSecond((long) s.origin_time - 60), new int[18000]));
		GMParams p = (GMParams) main.getBean("gmParams");
		GMEvent e = ((GMMain) main.getBean("gmMain")).fillEvent();
		e.eventId = s.eventId;
		e.origin_time = s.origin_time;
		e.lat = s.lat;
		e.lon = s.lon;
		String url = p.awsBaseURL;
		p.awsBaseURL = "http://localhost:1/query"; // no server: S01.BHE, the first channel, fails
		try {
			// With no server answering, gmew has to throw IOException; reaching fail means it
			// returned normally.
			GM.gmew(e, p);
			fail();
		} catch (java.io.IOException x) {
		}
		p.awsBaseURL = url;
		// The retry with the real URL must now write BHE, the channel the failed run did not get.
		GM.gmew(e, p);
		assertTrue(Files.readString(new File(dir, "data/20170208/input/db_dat.xml").toPath()).contains("<comp name=\"BHE\">"));
	}
}
