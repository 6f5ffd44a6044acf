/*
 * Checks EventProcessor two ways. An end-to-end run sends three origins to rts.origin and reads
 * back which event each announcement on rts.event names, then checks what the database holds.
 * Direct calls to findMatchingOrigin, createEvent, preferredMagnitude and choosePreferred on
 * hand-built catalogs check the time, distance and shared-pick limits, the phase count an
 * automatic origin needs, the order of magnitude types, and when a reviewed catalog takes over.
 * The helpers build catalogs that carry only an origin time, a position, pick ids and magnitudes.
 */
package cn.org.ralrivel.rts.eventprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.CatalogC;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Mag;
import cn.org.ralrivel.jopens.entity.MagType;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.message.EventInfoReference;
import cn.org.ralrivel.jopens.message.EventParameters;
import cn.org.ralrivel.jopens.message.Notifier;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.rts.OriginConsumersTest;
import cn.org.ralrivel.rts.RtsOrigin;
import cn.org.ralrivel.rts.RtsOriginSenderImpl;
import cn.org.ralrivel.rts.RtsPhase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.activemq.util.ByteArrayInputStream;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class EventProcessorTest {

	/** An origin of n phases, moved by dt ms with its picks on other stations when prefix is not "S". */
	static RtsOrigin origin(String eventId, int n, float lat, long dt, String prefix) {
		// The base origin comes from OriginConsumersTest; this method only shifts it and renames
		// its stations.
		RtsOrigin o = OriginConsumersTest.origin(eventId, eventId, n, lat, 0.4f);
		o.originTime = new Date(o.originTime.getTime() + dt);
		for (RtsPhase p : o.arr) {
			// Phase times move with the origin time, so the travel times stay the same.
			p.setPhaseTime(new Date(p.getPhaseTime().getTime() + dt));
			// With prefix "S" the codes are unchanged; "F" turns station "S1" into "F1", so the
			// picks are not shared with other origins.
			p.setStationCode(p.getStationCode().replace("S", prefix));
		}
		return o;
	}

	static String announced(MessageConsumer c) throws Exception {
		// Waits up to 20 s; a null message fails the test on the cast or the length.
		BytesMessage m = (BytesMessage) c.receive(20000);
		byte[] b = new byte[(int) m.getBodyLength()];
		m.readBytes(b);
		// ActiveMQ's ByteArrayInputStream is imported, so java.io.ObjectInputStream is named in
		// full.
		Notifier n = (Notifier) new java.io.ObjectInputStream(new ByteArrayInputStream(b)).readObject();
		return ((EventInfoReference) n.getObject()).eventId;
	}

	@Test(timeout = 90000)
	public void originsAreMatchedToEventsSavedAndAnnounced() throws Exception {
		System.setProperty("broker.url", "vm://events?broker.persistent=false&broker.useJmx=false");
		// Every event id starts with this prefix, which the cleanup's LIKE relies on.
		String id = "TL.ev" + System.nanoTime();
		EventProcessorClass.main(null);
		DefaultMessageListenerContainer l = (DefaultMessageListenerContainer) EventProcessorClass.ctx.getBean("eventListenerContainer");
		SeedVolumeService svs = (SeedVolumeService) EventProcessorClass.ctx.getBean("seedVolumeService");
		Connection con = ((ConnectionFactory) EventProcessorClass.ctx.getBean("connectionFactory")).createConnection();
		try {
			con.start();
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer events = s.createConsumer(s.createTopic("rts.event"));
			for (int i = 0; i < 100 && !l.isRegisteredWithDestination(); i++)
				Thread.sleep(100);
			RtsOriginSenderImpl send = new RtsOriginSenderImpl();
			send.setJmsTemplate((JmsTemplate) EventProcessorClass.ctx.getBean("jmsTemplate"));
			send.setLocationDestination("rts.origin");

			// Eight phases, the count an automatic origin needs, so it makes event id1.
			send.send(origin(id + "1", 8, 30.6f, 0, "S"));
			assertEquals(id + "1", announced(events));
			// Same time, 0.1 degree away: it matches id1, so id1 is announced again and no event
			// id2 is made.
			send.send(origin(id + "2", 12, 30.7f, 0, "S"));
			assertEquals(id + "1", announced(events));
			// Two hours later on "F" stations: no time or pick match, so a new event.
			send.send(origin(id + "3", 8, 30.6f, 7200000, "F"));
			assertEquals(id + "3", announced(events));

			assertNull(svs.findEventInfo(id + "2"));
			EventInfo e = svs.findEventInfo(id + "1");
			assertEquals(1, e.getCatalogs().size());
			// The 12-phase origin replaced the 8-phase one as the event's only catalog.
			assertEquals(12, e.getPreferedCatalog().getPhases().size());
			assertEquals("ML", e.getPreferedMagnitude().getMagType().getId());
			assertEquals(12, e.getPreferedMagnitude().getMagStn());
			assertEquals(id + "3", svs.findEventInfo(id + "3").getPreferedCatalog().getId());
		} finally {
			con.close();
			l.stop();
			JdbcTemplate jdbc = new JdbcTemplate(EventProcessorClass.ctx.getBean(DataSource.class));
			jdbc.update("DELETE FROM event_info WHERE event_id LIKE ?", id + "%");
			// Removes every TL pick, not only this run's.
			jdbc.update("DELETE FROM pick WHERE net_code = 'TL'");
		}
	}

	/**
	 * The id joins time and position, e.g. t 0 at 30, 104 gives "c030.0104.0", so catalogs built
	 * alike share an id.
	 */
	static Catalog catalog(Catalog c, long t, double lat, double lon, String... picks) {
		c.setId("c" + t + lat + lon);
		c.setOriginTime(new Date(t));
		c.setLat(lat);
		c.setLon(lon);
		for (String p : picks) {
			Phase ph = new Phase();
			ph.setPick(new Pick());
			ph.getPick().setId(p);
			c.getPhases().add(ph);
		}
		return c;
	}

	/**
	 * The first catalog is the new one; the others are its candidates, and null means none
	 * matched.
	 */
	static Catalog match(Catalog c, Catalog... others) {
		EventParameters ep = new EventParameters();
		ep.getCatalogs().add(c);
		for (Catalog o : others)
			ep.getCatalogs().add(o);
		return new EventProcessor().findMatchingOrigin(ep);
	}

	@Test
	public void matchingLimitsAndRequiredCounts() {
		Catalog a = catalog(new CatalogA(), 0, 30, 104, "p1", "p2", "p3");
		// time within 60 s and distance within 1 degree
		assertSame(a, match(catalog(new CatalogA(), 59000, 30.9, 104), a));
		// 61 s apart at the same place: the time limit alone fails.
		assertNull(match(catalog(new CatalogA(), 61000, 30, 104), a));
		// Same time, 1.1 degrees north: the distance limit alone fails.
		assertNull(match(catalog(new CatalogA(), 0, 31.1, 104), a));
		// three shared picks match far away, two don't
		assertSame(a, match(catalog(new CatalogA(), 3600000, 10, 10, "p1", "p2", "p3"), a));
		// Only p1 and p2 are shared, one short of the three needed.
		assertNull(match(catalog(new CatalogA(), 3600000, 10, 10, "p1", "p2", "x"), a));

		// an automatic origin needs 8 defining phases to make an event, others don't
		EventProcessor p = new EventProcessor();
		EventParameters ep = new EventParameters();
		ep.getCatalogs().add(a);
		// One below the eight an automatic origin needs.
		a.setLocPha(7);
		p.createEvent(ep);
		assertEquals(0, ep.eventInfoCount());
		// A CatalogC with no phases at all still makes an event.
		ep.getCatalogs().set(0, catalog(new CatalogC(), 0, 30, 104));
		p.createEvent(ep);
		assertEquals(1, ep.eventInfoCount());

		// the first type in the order mBc, mB, ML, mb with 4 stations; Mwp only with 10 stations at least mb > 5.5
		Catalog m = catalog(new CatalogA(), 0, 30, 104);
		// ML starts with 3 stations, one too few, so mb with 4 is chosen; Mwp has 9.
		Mag ml = mag(m, "ML", 4.0, 3), mb = mag(m, "mb", 5.6, 4), mwp = mag(m, "Mwp", 5.8, 9);
		assertSame(mb, p.preferredMagnitude(m));
		ml.setMagStn(4);
		assertSame(ml, p.preferredMagnitude(m));
		mwp.setMagStn(10);
		assertSame(mwp, p.preferredMagnitude(m));
		// 5.5 is not above 5.5, so Mwp drops out, and ML now comes first.
		mb.setMagVal(5.5);
		assertSame(ml, p.preferredMagnitude(m));

		// a reviewed catalog becomes preferred over the automatic one, with its magnitude; not the reverse
		EventInfo ev = new EventInfo();
		ev.setPreferedCatalog(a);
		Catalog r = catalog(new CatalogC(), 0, 30.1, 104);
		Mag rm = mag(r, "ML", 3.0, 4);
		EventParameters ep2 = new EventParameters();
		// Reviewed catalog first, automatic one second.
		ep2.getCatalogs().addAll(Arrays.asList(r, a));
		ep2.add(ev);
		assertSame(ev, p.choosePreferred(ep2));
		assertSame(r, ev.getPreferedCatalog());
		assertSame(rm, ev.getPreferedMagnitude());
		Collections.reverse(ep2.getCatalogs());
		// Automatic first: nothing changes and null is returned.
		assertNull(p.choosePreferred(ep2));
	}

	static Mag mag(Catalog c, String type, double v, int n) {
		Mag m = new Mag();
		m.setMagType(new MagType(type));
		m.setMagVal(v);
		m.setMagStn(n);
		c.getMags().add(m);
		return m;
	}
}
