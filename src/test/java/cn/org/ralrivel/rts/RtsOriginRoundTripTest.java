/*
 * Checks that an origin with picks and computed magnitudes keeps its phase order and magnitudes.
 * The origin is published by RtsOriginSenderImpl on rts.location of an in-memory broker and read
 * back through a class filter. Also checks that RtsPickUtils.buildPhases turns a pick log into one
 * phase per pick id. T0 is the fixed epoch-millisecond base of all times.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.Phase;
import cn.org.ralrivel.seis.regions.RegionsFE;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;

public class RtsOriginRoundTripTest {

	private static final long T0 = 1700000000000L;

	@Test(timeout = 60000)
	public void originWithPhasesAndMagnitudesSurvivesRtsLocation() throws Exception {
		RtsOrigin org = new RtsOrigin();
		org.eventId = "XX.20231114.0001";
		org.originTime = new Date(T0);
		org.lat = 30.6f;
		org.lon = 104.0f;
		org.depth = 10;
		org.arr = new ArrayList<RtsPhase>();
		org.pcks = new ArrayList<RtsPick>();
		// three local stations with Wood-Anderson amplitudes (um) and one at 50 deg with an mb reading
		String[] sta = { "AAA", "BBB", "CCC", "FAR" };
		// FAR is 50 degrees away at 111.19 km per degree, about 5560 km.
		float[] km = { 200, 100, 300, 50 * 111.19f };
		for (int i = 0; i < sta.length; i++) {
			RtsPhase p = new RtsPhase();
			p.id = "p" + i;
			p.setNetCode("XX");
			p.setStationCode(sta[i]);
			p.setPhaseName("P");
			// BBB at 100 km arrives at T0 + 16666 ms, first after sorting.
			p.setPhaseTime(new Date(T0 + (long) (km[i] / 6.0 * 1000)));
			p.setDistance(km[i]);
			org.arr.add(p);
			RtsPick k = new RtsPick();
			k.id = p.id;
			k.setChannelLocator(new ChannelLocator("XX", sta[i], "00", "BHZ"));
			if (i < 3)
				k.amp_ml = 1000 / 2080.0; // 1 mm on a Wood-Anderson at 100 km is ML 3
			else {
				k.amp_mb = 0.1;
				k.peri_mb = 1.0;
			}
			org.pcks.add(k);
		}
		Collections.sort(org.arr);
		org.compute_magnitudes();
		org.location = RegionsFE.getRegionName(org.lat, org.lon);
		org.feNum = RegionsFE.getFeGeoRegionNum(org.lat, org.lon);

		System.setProperty("broker.url", "vm://core?broker.persistent=false&broker.useJmx=false");
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("message.xml");
		Connection conn = ((ConnectionFactory) ctx.getBean("connectionFactory")).createConnection();
		BytesMessage m;
		try {
			Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The subscriber starts before the send, because a topic message reaches only
			// subscribers present when it is published.
			MessageConsumer c = s.createConsumer(s.createTopic("rts.location"));
			conn.start();
			RtsOriginSenderImpl sender = new RtsOriginSenderImpl();
			sender.setJmsTemplate((JmsTemplate) ctx.getBean("jmsTemplate"));
			sender.send(org);
			m = (BytesMessage) c.receive(10000);
		} finally {
			conn.close();
			ctx.close();
		}
		byte[] buf = new byte[(int) m.getBodyLength()];
		m.readBytes(buf);
		// the class filter of Location2DatabaseBase, and Origin2GX's: JDK classes only top-level ones
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf)) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Strips the array brackets, the L and the ;, so [Ljava.lang.String; is checked as
				// java.lang.String and [F as F, which the one-letter case admits.
				// java.util.concurrent classes fail, because a capital letter must follow
				// java.util.
				String n = desc.getName().replaceAll("^\\[+L?", "").replace(";", "");
				if (!(n.length() == 1 || n.startsWith("cn.org.ralrivel.")
						|| n.matches("java\\.(lang|util)\\.[A-Z][\\w$]*")))
					throw new InvalidClassException(n);
				return super.resolveClass(desc);
			}
		};
		RtsOrigin back = (RtsOrigin) ois.readObject();

		assertEquals(4, back.arr.size());
		assertEquals("BBB", back.arr.get(0).getStationCode());
		assertEquals(new Date(T0 + 100000 / 6), back.arr.get(0).getPhaseTime());
		assertEquals("FAR", back.arr.get(3).getStationCode());
		// Only the three stations with an ML amplitude count. BBB at 100 km gets exactly ML 3, and
		// the same amplitude at 200 and 300 km lifts the average above 3.
		assertEquals(3, back.ml_nst);
		assertEquals(3.0, back.mag_ml.get("XX/BBB"), 0.01);
		assertTrue(back.ml_avg > 3.0);
		assertEquals(org.ml_avg, back.ml_avg, 0);
		// mb = log10(0.1 / 1) + 5.9 + 0.01 * 50
		assertEquals(1, back.mb_nst);
		// This comes to -1 + 5.9 + 0.5 = 5.4, from FAR alone.
		assertEquals(5.4, back.mb_avg, 1e-6);
		assertEquals("Sichuan, China", back.location);
		assertEquals(org.feNum, back.feNum);
	}

	@Test
	public void pickLogBecomesPhases() throws Exception {
		File f = File.createTempFile("pick", ".log");
		try (FileWriter w = new FileWriter(f)) {
			for (int i = 0; i < 3; i++) {
				RtsPick k = new RtsPick();
				k.setChannelLocator(new ChannelLocator("XX", "S" + i % 2, "", "BHZ"));
				k.on = T0 + i * 1000;
				// the third record repeats the first one's id, so it replaces it
				k.id = String.format("%1$tF %1$tT.%1$tL %2$s", new Date(T0 + i % 2 * 1000), k.getChannelLocator());
				w.write(k.toString() + "\n");
			}
		}
		Vector<Phase> all = RtsPickUtils.buildPhases(f.getPath(), null, null);
		Vector<Phase> early = RtsPickUtils.buildPhases(f.getPath(), null, T0 + 500);
		f.delete();
		Collections.sort(all);
		assertEquals(2, all.size());
		assertEquals("S1", all.get(0).getStationCode());
		// The surviving S0 phase takes the later record's onset, T0 + 2000, not its id time.
		assertEquals(new Date(T0 + 1000), all.get(0).getPhaseTime());
		assertEquals("S0", all.get(1).getStationCode());
		assertEquals(new Date(T0 + 2000), all.get(1).getPhaseTime());
		assertEquals("", all.get(1).getLocId());
		assertEquals("BHZ", all.get(1).getChanCode());
		assertEquals("P", all.get(1).getPhaseName());
		// With T0 + 500 as the third argument, one phase remains.
		assertEquals(1, early.size());
	}
}
