/*
 * Runs the pick chain on an in-memory broker. Records in pick.log text form are replayed by
 * PickSenderFromFile, and PickRelay republishes them on rts.pick.relay, where the test's own
 * consumer deserializes them. CommSM writes one line per pick to a local socket acting as the
 * display. Further tests cover CommSM's class filter with a foreign object, RtsPick equality and
 * ordering by id, and the log parser around a line with an empty value.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.Phase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/** pick.log -> PickSenderFromFile -> rts.pick -> PickRelay (rts.pick.relay) and CommSM (display line). */
public class PickChainTest {

	/**
	 * Returns a pick in the text form the log holds. Its id is the onset with milliseconds plus
	 * the channel, the amplitude peak is 2 s after onset, and the acceleration peak time, in
	 * seconds, is 3 s after onset.
	 */
	private static String record(String sta, int sm, double acc, long on) {
		RtsPick p = new RtsPick();
		p.setChannelLocator(new ChannelLocator("XX", sta, "", "BHZ"));
		p.on = on;
		p.id = String.format("%1$tF %1$tT.%1$tL %2$s", on, p.getChannelLocator());
		p.time_max = on + 2000;
		p.amp_max = 1000.0;
		p.rtsSM = new RtsSM();
		p.rtsSM.sm = sm;
		p.rtsSM.acc_max = acc;
		p.rtsSM.time_acc_max = on / 1000.0 + 3;
		return p + "\n";
	}

	private static void waitRegistered(FileSystemXmlApplicationContext ctx, String name) throws Exception {
		DefaultMessageListenerContainer c = (DefaultMessageListenerContainer) ctx.getBean(name);
		for (int i = 0; i < 100 && !c.isRegisteredWithDestination(); i++)
			Thread.sleep(100);
	}

	@Test
	public void replayedPicksAreRelayedAndShown() throws Exception {
		System.setProperty("broker.url", "vm://picks?broker.persistent=false&broker.useJmx=false");
		long on = Timestamp.valueOf("2024-01-02 03:04:05.12").getTime();
		File log = File.createTempFile("pick", ".log");
		// BBB's amp_max is written as n/a and must arrive as null after the relay.
		Files.writeString(log.toPath(), record("AAA", 4, 10.5, on)
				+ record("BBB", 5, 21, on + 2500).replace("amp_max   = 1000.00", "amp_max   = n/a")
				+ record("CCC", 6, 31.5, on + 5000));
		try (ServerSocket display = new ServerSocket(0)) {
			System.setProperty("sm.port", String.valueOf(display.getLocalPort()));
			FileSystemXmlApplicationContext relay = new FileSystemXmlApplicationContext("PickRelay.xml");
			FileSystemXmlApplicationContext commSM = new FileSystemXmlApplicationContext("CommSM.xml");
			// The subscriber to the relay topic is opened and started before anything is sent, so
			// no relayed pick is missed.
			Connection conn = ((ConnectionFactory) relay.getBean("connectionFactory")).createConnection();
			try {
				Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer relayed = s.createConsumer(s.createTopic("rts.pick.relay"));
				conn.start();
				waitRegistered(relay, "listenerContainer");
				waitRegistered(commSM, "smListenerContainer");

				// The sender starts only after both listeners have subscribed.
				FileSystemXmlApplicationContext sender = new FileSystemXmlApplicationContext("PickSender.xml");
				PickSenderFromFile ps = (PickSenderFromFile) sender.getBean("pickSender");
				ps.setFileName(log.getPath());
				ps.readAndSend();
				sender.close();

				for (String sta : new String[] { "AAA", "BBB", "CCC" }) {
					// Picks arrive in file order, and each body is a serialized RtsPick.
					BytesMessage m = (BytesMessage) relayed.receive(10000);
					byte[] buf = new byte[(int) m.getBodyLength()];
					m.readBytes(buf);
					RtsPick p = (RtsPick) new ObjectInputStream(new ByteArrayInputStream(buf)).readObject();
					assertTrue(p.id, p.id.endsWith(" XX." + sta + "..BHZ"));
					if (sta.equals("BBB"))
						assertNull(p.amp_max);
				}
				// All three lines come on one connection. The last field is the acceleration peak
				// time cut to whole seconds: AAA at 05.12 + 3 = 08.12 shows 08, BBB at 05.12 + 2.5
				// + 3 = 10.62 shows 10, and CCC at 13.12 shows 13.
				try (Socket d = display.accept()) {
					d.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(d.getInputStream()));
					assertEquals("AAA 4 0.000000 10.500000 0.000000 2024-01-02 03:04:08", in.readLine());
					assertEquals("BBB 5 0.000000 21.000000 0.000000 2024-01-02 03:04:10", in.readLine());
					assertEquals("CCC 6 0.000000 31.500000 0.000000 2024-01-02 03:04:13", in.readLine());
				}
			} finally {
				conn.close();
				commSM.close();
				relay.close();
				log.delete();
			}
		}
	}

	@Test
	public void commSMReadsNoObjectOutsideTheSuite() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bo)) {
			// SimpleDateFormat is serializable but is not a pick class.
			oos.writeObject(new SimpleDateFormat("yyyy"));
		}
		// reset puts the written body in read-only mode at its start, as on a received message.
		ActiveMQBytesMessage m = new ActiveMQBytesMessage();
		m.setJMSDestination(new ActiveMQTopic("rts.pick"));
		m.writeBytes(bo.toByteArray());
		m.reset();
		LogCapture log = new LogCapture(CommSM.class);
		try {
			// Calls onMessage directly, with no broker.
			new CommSM().onMessage(m);
			// refused by the class filter before it is built, not built and then found to be no pick
			assertEquals("[filter status: REJECTED]", log.messages.toString());
		} finally {
			log.close();
		}
	}

	/** Picks of one id are one key, and two picks without an id compare as equal. */
	@Test
	public void picksOfOneIdAreOneKey() {
		RtsPick a = new RtsPick(), b = new RtsPick();
		a.id = b.id = "2024-01-02 03:04:05.120 XX.AAA..BHZ";
		assertEquals(1, new HashSet<RtsPick>(Arrays.asList(a, b)).size());
		a.id = b.id = null;
		assertEquals(0, new RtsPick.PickIdComparator().compare(a, b));
	}

	/** A line "key =" with no value (trailing blank trimmed) leaves the records around it. */
	@Test
	public void emptyValueKeepsThePicks() throws Exception {
		long on = Timestamp.valueOf("2024-01-02 03:04:05.12").getTime();
		File log = File.createTempFile("pick", ".log");
		// The replace turns each line of BBB's record that ends in " = " into one ending in " =".
		Files.writeString(log.toPath(), record("AAA", 4, 10.5, on) + record("BBB", 5, 21, on + 2500).replace(" = \n", " =\n")
				+ record("CCC", 6, 31.5, on + 5000));
		// With null for the last two arguments, all three records come back as phases.
		Vector<Phase> ph = RtsPickUtils.buildPhases(log.getPath(), null, null);
		log.delete();
		assertEquals(3, ph.size());
	}
}
