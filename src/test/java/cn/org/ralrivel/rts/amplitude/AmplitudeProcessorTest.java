/*
 * Starts the amplitude processor in this JVM against a local socket server that plays one BHZ
 * channel, stores an event whose catalog holds one P pick, then announces it on rts.location and
 * expects two AmplitudeReference notifications on rts.amplitude. The ids received must equal the
 * station amplitude ids later read back from the stored catalog. The latch holds each connection's
 * data until main has returned. The broker url and the server's port reach the processor through
 * system properties. The finally block deletes the rows the run wrote, keyed by event id and pick
 * id.
 */
package cn.org.ralrivel.rts.amplitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.jopens.message.AmplitudeReference;
import cn.org.ralrivel.jopens.message.CatalogReference;
import cn.org.ralrivel.jopens.message.Notifier;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.rts.LiveStreamTest;
import cn.org.ralrivel.rts.RtsOrigin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Date;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/** A catalog or a stored origin announced on rts.location gets ML and mb amplitudes from the stream: stored and announced on rts.amplitude. */
public class AmplitudeProcessorTest {

	/**
	 * Each serve thread waits on it before writing data; amplitudesOf makes a new one per run so a
	 * later run does not find it already released.
	 */
	static CountDownLatch started;

	/** The stream server, unpaced: XX.A..BHZ from T0, 170 s at once once the program runs, then 1 s every 100 ms. */
	static void serve(Socket s) {
		// The socket closes when the client hangs up or an exception ends the loop; exceptions are
		// dropped, so a lost client just ends this thread.
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
			PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				if (line.equals("CHANNELS")) {
					pw.print("XX.A..BHZ 100.0\nEND\n");
					// The flush is needed because the writer's autoflush acts only on println, not
					// print.
					pw.flush();
				} else if (line.equals("DATA")) {
					// Each record goes out as a big-endian int length followed by its bytes.
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					started.await();
					for (int k = 0; k < 600; k++) {
						byte[] b = LiveStreamTest.record("A", "BHZ", 0, k * 100, 100);
						out.writeInt(b.length);
						out.write(b);
						// Records 0 to 171 go out back to back; the other 428 are paced, about 43
						// s in all.
						if (k > 170)
							Thread.sleep(100);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Test(timeout = 60000)
	public void catalogGetsStationAmplitudesFromTheStream() throws Exception {
		// false announces a CatalogReference that names the stored catalog.
		amplitudesOf(false);
	}

	/** An origin that EventPersistence stored and announced on rts.location gets them as well. */
	@Test(timeout = 60000)
	public void storedOriginGetsStationAmplitudesFromTheStream() throws Exception {
		// true announces an RtsOrigin that carries only the event id.
		amplitudesOf(true);
	}

	static void amplitudesOf(boolean asOrigin) throws Exception {
		started = new CountDownLatch(1);
		// The in-VM broker is named, so the processor's context and this test reach the same
		// non-persistent broker.
		System.setProperty("broker.url", "vm://amplitudes?broker.persistent=false&broker.useJmx=false");
		// Port 0 lets the system choose a free port, published as sss.port before main runs.
		ServerSocket ss = new ServerSocket(0);
		// One thread per accepted connection, so reconnects are served too; the loop ends when
		// ss.close() makes accept throw.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.start();
		System.setProperty("sss.port", "" + ss.getLocalPort());
		AmplitudeProcessorClass.main(null);
		started.countDown();
		ConfigurableApplicationContext ctx = (ConfigurableApplicationContext) AmplitudeProcessorClass.ctx;
		SeedVolumeService svs = ctx.getBean(SeedVolumeService.class);
		// nanoTime keeps the id unique across runs sharing the database.
		String id = "XX.amp" + System.nanoTime();
		Pick p = new Pick();
		Connection con = ctx.getBean(ConnectionFactory.class).createConnection();
		try {
			EventInfo info = new EventInfo();
			info.setEventId(id);
			CatalogA c = new CatalogA();
			c.setId(id);
			c.setOriginTime(new Date((long) (LiveStreamTest.T0 * 1000)));
			Phase ph = new Phase();
			ph.setChannelLocator(new ChannelLocator("XX", "A", "", "BHZ"));
			ph.setPhaseName("P");
			ph.setDistance(100);
			p.setChannelLocator(ph.getChannelLocator());
			// The pick is 20 s after the origin time; T0 is in seconds, hence the factor 1000.
			p.setFullPickTime(new Date((long) (LiveStreamTest.T0 * 1000) + 20000));
			// This id is the stem of both expected amplitude ids and the key for the cleanup.
			p.setId(Pick.buildId(p));
			ph.setPick(p);
			c.getPhases().add(ph);
			info.getCatalogs().add(c);
			// Stored before the announcement, so the processor finds the catalog when the message
			// arrives.
			svs.updateEventInfo(info);

			con.start();
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Subscribed before sending: a topic consumer created later would miss the
			// notifications.
			MessageConsumer amps = s.createConsumer(s.createTopic("rts.amplitude"));
			DefaultMessageListenerContainer l = ctx.getBean(DefaultMessageListenerContainer.class);
			// Waits up to 10 s for the processor's listener to subscribe, or the announcement
			// could go to nobody.
			for (int i = 0; i < 100 && !l.isRegisteredWithDestination(); i++)
				Thread.sleep(100);
			CatalogReference cr = new CatalogReference();
			cr.eventId = cr.catalogId = id;
			RtsOrigin o = new RtsOrigin();
			o.eventId = id;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			new ObjectOutputStream(bo).writeObject(asOrigin ? o : cr);
			ctx.getBean(JmsTemplate.class).send("rts.location", ses -> {
				BytesMessage m = ses.createBytesMessage();
				m.writeBytes(bo.toByteArray());
				return m;
			});

			TreeSet<String> got = new TreeSet<String>();
			// receive returns null after 30 s, and the cast or getBodyLength then fails the test.
			for (int i = 0; i < 2; i++) {
				BytesMessage m = (BytesMessage) amps.receive(30000);
				byte[] b = new byte[(int) m.getBodyLength()];
				m.readBytes(b);
				AmplitudeReference ar = (AmplitudeReference) ((Notifier) new ObjectInputStream(new ByteArrayInputStream(b)).readObject()).getObject();
				assertEquals(id, ar.catalogId);
				got.add(ar.amplitudeId);
			}
			// The TreeSet sorts "#ML" before "#mb" because 'L' (76) comes before 'b' (98).
			assertEquals("[" + p.getId() + "#ML, " + p.getId() + "#mb]", got.toString());
			TreeSet<String> stored = new TreeSet<String>();
			for (StationMagnitude sm : svs.findEventInfo(id).getCatalogs().get(0).getStationMagnitudes())
				stored.add(sm.getStationAmplitude().getId());
			assertEquals(got, stored);
		} finally {
			con.close();
			ctx.getBean(DefaultMessageListenerContainer.class).stop();
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
			jdbc.update("DELETE FROM event_info WHERE event_id = ?", id);
			jdbc.update("DELETE FROM station_amplitude WHERE pick_id = ?", p.getId());
			jdbc.update("DELETE FROM pick WHERE id = ?", p.getId());
			ctx.close();
			ss.close();
			// broker.url stays set; the next test sets its own.
			System.clearProperty("sss.port");
		}
	}

	/** A message of a class outside the suite's messages is refused before it is built. */
	@Test
	public void foreignClassInMessageIsRefused() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// URI is serializable but not one of the suite's message classes.
		new ObjectOutputStream(bo).writeObject(new URI("http://localhost/"));
		ActiveMQBytesMessage m = new ActiveMQBytesMessage();
		m.writeBytes(bo.toByteArray());
		// reset switches the message from writing to reading so onMessage can read the body.
		m.reset();
		StringWriter log = new StringWriter();
		WriterAppender a = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(AmplitudeHandler.class).addAppender(a);
		try {
			new AmplitudeHandler().onMessage(m);
		} finally {
			Logger.getLogger(AmplitudeHandler.class).removeAppender(a);
		}
		// The whole log is the failure message, so a failure shows what was logged instead.
		assertTrue(log.toString(), log.toString().contains("WARN - filter status: REJECTED"));
	}
}
