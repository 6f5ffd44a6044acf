/*
 * Tests the consumers of origins on rts.location: Location2Database storing an event, sending an
 * SMS and running an alarm program; Location2DatabaseBase storing after a failed write;
 * SimpleSMSAlert filtering; and event-id numbering. One SmsGateway thread, started once for the
 * class, appends every message to smsLog. Tests therefore count lines relative to what earlier
 * tests left there. Waits are bounded polls, and tests that write rows delete them afterwards.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.EventInfoUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/** Origins on rts.location -> Location2Database (database, alarm) and SimpleSMSAlert, at the SMS gateway stand-in. */
public class OriginConsumersTest {

	static File smsLog;

	/**
	 * Reserves a free port by binding and releasing port 0 and publishes it as sms.port. It then
	 * runs SmsGateway as a daemon thread, so an exception there ends only that thread.
	 */
	@BeforeClass
	public static void gateway() throws Exception {
		System.setProperty("broker.url", "vm://origins?broker.persistent=false&broker.useJmx=false");
		smsLog = File.createTempFile("sms", ".log");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("sms.port", String.valueOf(port));
		Thread t = new Thread(() -> {
			try {
				standin.SmsGateway.main(new String[] { String.valueOf(port), smsLog.getPath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void clean() {
		smsLog.delete();
	}

	/**
	 * Arrivals sit at 50 + 40·i km and travel at 6 km/s, so the nearest comes 8.333 s after the
	 * origin time (05.678 + 8.333 = 14.011, the pick id the first test expects). Each ML amplitude
	 * is the value that gives ML 3 at 100 km, scaled by 100/km.
	 */
	public static RtsOrigin origin(String eventId, String id, int n, float lat, float rms) {
		long t0 = Timestamp.valueOf("2024-01-02 03:04:05.678").getTime();
		RtsOrigin org = new RtsOrigin();
		org.eventId = eventId;
		org.id = id;
		org.originTime = new Date(t0);
		org.detectedTime = new Date(t0 + 60000);
		org.lat = lat;
		org.lon = 104;
		org.depth = 10;
		org.rms_res = rms;
		org.arr = new ArrayList<RtsPhase>();
		org.pcks = new ArrayList<RtsPick>();
		for (int i = 0; i < n; i++) {
			float km = 50 + 40 * i;
			RtsPhase p = new RtsPhase();
			p.setNetCode("TL");
			p.setStationCode("S" + i);
			p.setChanCode("BHZ");
			p.setPhaseName("Pg");
			p.setPhaseTime(new Date(t0 + (long) (km / 6 * 1000)));
			p.setDistance(km);
			org.arr.add(p);
			RtsPick k = new RtsPick();
			k.setChannelLocator(new ChannelLocator("TL", "S" + i, "", "BHZ"));
			k.amp_ml = 1000 / 2080.0 * 100 / km;
			org.pcks.add(k);
		}
		Collections.sort(org.arr);
		org.compute_magnitudes();
		return org;
	}

	static RtsOriginSenderImpl sender(FileSystemXmlApplicationContext ctx) throws InterruptedException {
		DefaultMessageListenerContainer c = (DefaultMessageListenerContainer) ctx.getBean("locationListenerContainer");
		for (int i = 0; i < 100 && !c.isRegisteredWithDestination(); i++)
			Thread.sleep(100);
		RtsOriginSenderImpl s = new RtsOriginSenderImpl();
		s.setJmsTemplate((JmsTemplate) ctx.getBean("jmsTemplate"));
		return s;
	}

	/**
	 * Re-reads the log every 100 ms, up to 100 times, until it holds n lines, then returns
	 * whatever it has. Callers therefore check the count themselves, and sms(0) reads only once.
	 */
	static List<String> sms(int n) throws Exception {
		List<String> l = Files.readAllLines(smsLog.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < 100 && l.size() < n; i++) {
			Thread.sleep(100);
			l = Files.readAllLines(smsLog.toPath(), StandardCharsets.UTF_8);
		}
		return l;
	}

	/** The event once it has a catalog of nph phases. */
	static EventInfo written(SeedVolumeService svs, String eventId, int nph) throws InterruptedException {
		// Gives up after about 10 s and may then return null or an incomplete event.
		EventInfo info = svs.findEventInfo(eventId);
		for (int i = 0; i < 100 && (info == null || info.getCatalogs().isEmpty()
				|| info.getCatalogs().get(0).getPhases().size() != nph); i++) {
			Thread.sleep(100);
			info = svs.findEventInfo(eventId);
		}
		return info;
	}

	@Test(timeout = 60000)
	public void location2DatabaseWritesEventsAndAlarms() throws Exception {
		// The alarm program writes its arguments to a .out file next to itself.
		File prog = File.createTempFile("alarm", ".sh"), out = new File(prog.getPath() + ".out");
		Files.writeString(prog.toPath(), "#!/bin/sh\necho \"$@\" > " + out.getPath() + "\n");
		prog.setExecutable(true);
		System.setProperty("alarm.program", prog.getPath());
		String eventId = "TL.test" + System.nanoTime();
		// Earlier tests may have left SMS lines in the shared log.
		int before = sms(0).size();
		Location2Database.main(null);
		FileSystemXmlApplicationContext ctx = Location2Database.ctx;
		SeedVolumeService svs = (SeedVolumeService) ctx.getBean("seedVolumeService");
		try {
			RtsOriginSenderImpl s = sender(ctx);
			s.send(origin(eventId, "o1", 8, 30.6f, 0.4f));
			// The second origin is sent only after the first is stored, so it updates an existing
			// event.
			written(svs, eventId, 8);
			s.send(origin(eventId, "o2", 12, 30.7f, 0.3f));
			EventInfo info = written(svs, eventId, 12);

			// The second origin replaces the catalog instead of adding one, giving one catalog
			// with its latitude and all 12 phases.
			assertEquals(1, info.getCatalogs().size());
			Catalog c = info.getCatalogs().get(0);
			assertEquals(eventId, c.getId());
			assertEquals(30.7, c.getLat(), 1e-4);
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.678"), new Timestamp(c.getFullOriginTime().getTime()));
			assertEquals(12, c.getPhases().size());
			assertEquals("2024-01-02 03:04:14.011 TL.S0..BHZ", c.getPhases().get(0).getPick().getId());
			assertEquals(1, c.getMags().size());
			assertEquals("ML", c.getMags().get(0).getMagType().getId());
			assertEquals(12, c.getMags().get(0).getMagStn());
			// Only one SMS is sent for the event, and it carries the first origin's latitude,
			// 30.60.
			List<String> sms = sms(before + 1);
			assertEquals(before + 1, sms.size());
			assertTrue(sms.get(before), sms.get(before).contains("发震时刻2024-01-02 03:04:05,纬度30.60,经度104.00,深度10,ML"));
			for (int i = 0; i < 100 && out.length() == 0; i++)
				Thread.sleep(100);
			// The program got the first origin's values, rms 0.4 and 8 phases.
			assertTrue(Files.readString(out.toPath()).matches("2024-01-02 03:04:05 30.6 104.0 10 ML \\d\\.\\d 0.4 8\n"));
		} finally {
			((DefaultMessageListenerContainer) ctx.getBean("locationListenerContainer")).stop();
			((Location2Database) ctx.getBean("location2Database")).stop();
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
			jdbc.update("DELETE FROM event_info WHERE event_id = ?", eventId);
			// Picks are removed by network, since every pick these tests build is on TL.
			jdbc.update("DELETE FROM pick WHERE net_code = 'TL'");
			ctx.close();
			prog.delete();
			out.delete();
		}
	}

	@Test(timeout = 60000)
	public void location2DatabaseWritesAgainAfterAFailedWrite() throws Exception {
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("DB.xml");
		SeedVolumeService svs = (SeedVolumeService) ctx.getBean("seedVolumeService");
		String eventId = "TL.test" + System.nanoTime();
		// A one-element array lets the lambda record that the failure happened.
		boolean[] failed = { false };
		// the first write of the catalog fails, as when the connection drops
		SeedVolumeService once = (SeedVolumeService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SeedVolumeService.class }, (p, m, a) -> {
					if (m.getName().equals("updateEventInfo") && !failed[0]) {
						failed[0] = true;
						throw new IllegalStateException("connection dropped");
					}
					// Other calls go to the real service. Unwrapping InvocationTargetException
					// hands the caller the service's own exception.
					try {
						return m.invoke(svs, a);
					} catch (InvocationTargetException x) {
						throw x.getCause();
					}
				});
		Location2DatabaseBase l2db = new Location2DatabaseBase();
		l2db.setSeedVolumeService(once);
		// Location2DatabaseBase runs on its own thread, and stop must end it so that join returns.
		Thread t = new Thread(l2db);
		t.start();
		try {
			l2db.add(origin(eventId, "o1", 8, 30.6f, 0.4f));
			EventInfo info = written(svs, eventId, 8);
			// The event is stored once, even though the first updateEventInfo threw.
			assertTrue(failed[0]);
			assertEquals(1, info.getCatalogs().size());
		} finally {
			l2db.stop();
			t.join();
			JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
			jdbc.update("DELETE FROM event_info WHERE event_id = ?", eventId);
			jdbc.update("DELETE FROM pick WHERE net_code = 'TL'");
			ctx.close();
		}
	}

	@Test(timeout = 60000)
	public void simpleSMSAlertSendsOnlyOriginsInsideItsFilters() throws Exception {
		int before = sms(0).size();
		SimpleSMSAlert.main(null);
		FileSystemXmlApplicationContext ctx = SimpleSMSAlert.ctx;
		try {
			RtsOriginSenderImpl s = sender(ctx);
			// E1 differs from E2 in rms (5 against 0.5) and latitude (23 against 24). Only E2 is
			// expected to be texted.
			s.send(origin("TL.E1", "o1", 6, 23, 5));
			s.send(origin("TL.E2", "o2", 6, 24, 0.5f));
			List<String> sms = sms(before + 1);
			// Allows 2.5 s more for any second SMS before recounting.
			Thread.sleep(2500);
			assertEquals(before + 1, sms(0).size());
			assertTrue(sms.get(before), sms.get(before).contains("Mag: -0.0,O.T.: 2024-01-02 03:04:05UTC,Lat: 24.00,"));
		} finally {
			((DefaultMessageListenerContainer) ctx.getBean("locationListenerContainer")).stop();
			ctx.close();
		}
	}

	@Test
	public void eventIdsAreNewInDatabaseAndProcess() {
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("DB.xml");
		SeedVolumeService svs = (SeedVolumeService) ctx.getBean("seedVolumeService");
		Date t = Timestamp.valueOf("2024-01-02 03:04:59.9");
		// The nanoTime-based network code keeps these ids apart from other rows.
		String net = "T" + System.nanoTime() % 1000;
		try {
			svs.updateRtsEventInfo(net + ".202401020304.0001", t, t);
			// With sequence 0001 stored, the next id is 0002. A second call in the same process
			// gives 0003, although 0002 was never stored.
			assertEquals(net + ".202401020304.0002", EventInfoUtils.getEventId(t, net, svs));
			assertEquals(net + ".202401020304.0003", EventInfoUtils.getEventId(t, net, svs));
		} finally {
			new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class)).update("DELETE FROM event_info WHERE event_id LIKE ?", net + ".%");
			ctx.close();
		}
	}
}
