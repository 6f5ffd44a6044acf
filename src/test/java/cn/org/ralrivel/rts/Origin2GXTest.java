/*
 * Runs Origin2GX against an in-memory broker, a LissServer on a free port and a local server
 * socket that acts as the display host, and checks the exact text line each shown result produces.
 * Origins enter by JMS through send, which first waits for the application's listener to
 * subscribe. Another centre's result enters as an EQIM location that a LissClient sends.
 * startLissServer, origin and send are static and are reused by RtsOrigin2EQIMTest.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.liss.client.LissClient;
import cn.org.ralrivel.seis.eqim.EqimUtils;
import cn.org.ralrivel.sss.message.Result;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import standin.LissServer;

/** Origins on rts.location and another centre's LISS result -> one line each at the display host. */
public class Origin2GXTest {

	/**
	 * Gets a free port by binding port 0 and releasing it, then runs LissServer on that port in a
	 * daemon thread so it cannot keep the JVM alive. It then tries to connect every 50 ms, at most
	 * 100 times (about 5 s), until the server accepts.
	 */
	static int startLissServer() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Thread t = new Thread(() -> {
			try {
				LissServer.main(new String[] { "" + port });
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		System.setProperty("liss.port", "" + port);
		return port;
	}

	/**
	 * Arrival i is 3 + i s after the origin time, at 20 + 8·i km. Depth 10.6 is shown as 11 and
	 * the .12 s fraction as .120 in the expected line.
	 */
	static RtsOrigin origin(String eventId, int nphases) {
		RtsOrigin o = new RtsOrigin();
		o.eventId = eventId;
		o.originTime = Timestamp.valueOf("2024-01-02 03:04:05.12");
		o.lat = 23.5f;
		o.lon = 108.3f;
		o.depth = 10.6f;
		o.rms_res = 0.5f;
		o.m_med = o.ml_avg = 4.2;
		o.arr = new ArrayList<RtsPhase>();
		for (int i = 0; i < nphases; i++) {
			RtsPhase p = new RtsPhase();
			p.setNetCode("GX");
			p.setStationCode("S" + i);
			p.setChanCode("BHZ");
			p.setPhaseName("Pg");
			p.setPhaseTime(new Date(o.originTime.getTime() + 3000 + i * 1000));
			p.setDistance(20 + 8 * i);
			o.arr.add(p);
		}
		return o;
	}

	static void send(FileSystemXmlApplicationContext ctx, RtsOrigin o) throws Exception {
		// Waits up to 10 s for the listener to subscribe, because an origin published on the topic
		// before that could miss it.
		DefaultMessageListenerContainer c = (DefaultMessageListenerContainer) ctx.getBean("rtsOriginContainer");
		for (int i = 0; i < 100 && !c.isRegisteredWithDestination(); i++)
			Thread.sleep(100);
		RtsOriginSenderImpl s = new RtsOriginSenderImpl();
		s.setJmsTemplate((JmsTemplate) ctx.getBean("jmsTemplate"));
		s.send(o);
	}

	/**
	 * Each result comes on its own connection, so this accepts one connection, reads one line with
	 * a 10 s timeout and closes it.
	 */
	private static String line(ServerSocket display) throws IOException {
		try (Socket s = display.accept()) {
			s.setSoTimeout(10000);
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test(timeout = 60000)
	public void originsAndOtherCentresResultsReachTheDisplay() throws Exception {
		System.setProperty("broker.url", "vm://o2gx?broker.persistent=false&broker.useJmx=false");
		int lissPort = startLissServer();
		try (ServerSocket display = new ServerSocket(0)) {
			display.setSoTimeout(20000);
			System.setProperty("gx.port", "" + display.getLocalPort());
			Origin2GX.main(new String[0]);
			FileSystemXmlApplicationContext ctx = (FileSystemXmlApplicationContext) Origin2GX.ctx;
			LogCapture log = new LogCapture(Origin2GX.class);
			try {
				send(ctx, origin("EV2", 3));
				send(ctx, origin("EV1", 6));
				// Only the six-phase EV1 reaches the display. EV2, sent first with three phases,
				// is only logged as not handled.
				assertEquals("JEEW 2024-01-02 03:04:05.120  23.50  108.30    11 4.2 Guangxi, China", line(display));
				assertTrue(log.messages.contains("This result is not handled: EV2"));

				// Waits for Origin2GX's connection so that the result is sent after it is
				// listening.
				assertTrue(log.waitFor("Connected AU,GX@localhost"));
				CatalogA c = new CatalogA();
				c.setOriginTime(Timestamp.valueOf("2024-01-02 03:04:00"));
				// A fraction of 2500 appears as .250 after the whole seconds.
				c.setOriginTimeFrac(2500);
				c.setLat(-31.95);
				c.setLon(115.86);
				c.setDepth(33);
				c.setM(5.1);
				c.setLocation("Western Australia");
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				EqimUtils.writeEqimLocation(xml, EqimUtils.buildEqimLocation("AU", null, null, c));
				LissClient au = new LissClient();
				au.setPort(lissPort);
				au.connect();
				au.sendResult("LOC", new Result[] { Result.buildResult(true, 6, 65570, "AU", "localhost", 0, new Date(), xml.toByteArray()) });
				au.quit();
				// The network code is right-aligned in four characters.
				assertEquals("  AU 2024-01-02 03:04:00.250 -31.95  115.86    33 5.1 Western Australia", line(display));
			} finally {
				log.close();
				ctx.close();
			}
		}
	}
}
