/*
 * Builds synthetic first-P picks from iasp91 travel times for one event at LAT/LON/OT at the
 * stations that AutoLocClass.buildStations returns. It runs them through the locator in three
 * ways. First, the whole onlyLoc application, with picks sent over JMS and origins checked on the
 * topic and in the database. Second, EventFileAutoLocation on miniSEED waveforms made from the
 * picks. Third, AutoLocation driven directly by locate(). Separate cases check how FindBeam
 * handles a failing beam task and how RtsPhase behaves in a hash set.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;

import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauP_Time;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * The locator on an event at the stations of cfg/stations.txt (onsets: iasp91 first P): AutoLocClass
 * onlyLoc, EventFileAutoLocation, and AutoLocation as AutoLocClass wires it.
 */
public class AutoLocTest {

	/**
	 * Each location result is checked against this epicentre within 0.03 degrees and against OT
	 * within 500 ms.
	 */
	static final double LAT = 30.55, LON = 103.55;
	/**
	 * Milliseconds since the epoch; Timestamp.valueOf reads the text in the JVM's default time
	 * zone.
	 */
	static final long OT = Timestamp.valueOf("2001-05-12 06:28:01.5").getTime();

	static Hashtable<String, AutoLocStation> stations() {
		SeedVolume sv = new SeedVolume();
		sv.readEvtFile("");
		return AutoLocClass.buildStations(sv);
	}

	/** Picks of the event in time order, pick of station late by the given s. */
	static List<RtsPick> picks(Hashtable<String, AutoLocStation> st, String late, double s) throws Exception {
		// For each station the onset is the earliest of the Pg, Pn, P and p arrivals at 15 km
		// depth; t starts at 1e9 s so that any real arrival replaces it.
		TauP_Time tt = new TauP_Time("iasp91");
		tt.setPhaseNames(new String[] { "Pg", "Pn", "P", "p" });
		tt.setSourceDepth(15);
		List<RtsPick> l = new ArrayList<RtsPick>();
		for (AutoLocStation a : st.values()) {
			// deltai's delta is in degrees, the unit TauP_Time.calculate takes.
			tt.calculate(SphereUtil.deltai(LAT, LON, a.getLat(), a.getLon()).delta);
			double t = 1e9;
			for (Arrival ar : tt.getArrivals())
				t = Math.min(t, ar.getTime());
			// Travel time in s becomes ms after OT: for example 12.78 s gives OT + 12780. Only the
			// station named by late gets s seconds more.
			l.add(pick(a.getSta(), OT + Math.round((t + (a.getSta().equals(late) ? s : 0)) * 1000)));
		}
		// Sorted with RtsPick's own ordering, so callers can feed the list in that order.
		Collections.sort(l);
		return l;
	}

	static RtsPick pick(String sta, long on) {
		RtsPick p = new RtsPick();
		p.setChannelLocator(new ChannelLocator("XX", sta, "", "BHZ"));
		p.on = on;
		// The id starts with the onset as yyyy-MM-dd HH:mm:ss.SSS followed by the channel locator;
		// the cleanup's LIKE '2001-%' depends on that date prefix.
		p.id = String.format("%1$tF %1$tT.%1$tL %2$s", on, p.getChannelLocator());
		// Every pick gets the same amplitudes, with their times fixed at 2 s and 3 s after the
		// onset.
		p.amp_max = 2000.0;
		p.time_max = on + 3000;
		p.amp_mb = 800.0;
		p.peri_mb = 0.8;
		p.time_mb = on + 2000;
		return p;
	}

	@Test(timeout = 120000)
	public void onlyLocLocatesReplayedPicksWritesAndSendsTheOrigin() throws Exception {
		System.setProperty("broker.url", "vm://autoloc?broker.persistent=false&broker.useJmx=false");
		File pickLog = new File("pick.log"); // set up by AutoLocClass.properties: removed if the test made it
		boolean hadPickLog = pickLog.exists();
		// The application is started with onlyLoc and leaves its Spring context in the static
		// AutoLocClass.ctx, which the next line reads.
		AutoLocClass.main(new String[] { "onlyLoc" });
		AbstractXmlApplicationContext ctx = AutoLocClass.ctx;
		File log = File.createTempFile("pick", ".log");
		Connection conn = ctx.getBean(ConnectionFactory.class).createConnection();
		DefaultMessageListenerContainer c = ctx.getBean("listenerContainer", DefaultMessageListenerContainer.class);
		JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
		try {
			Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer subscribes before any pick is sent, because a non-durable topic
			// subscriber gets only messages published after it exists.
			MessageConsumer loc = s.createConsumer(s.createTopic("rts.location"));
			conn.start();
			// Waits up to 10 s for the application's listener to subscribe, so that the picks sent
			// below are not published before anyone listens.
			for (int i = 0; i < 100 && !c.isRegisteredWithDestination(); i++)
				Thread.sleep(100);
			StringBuilder sb = new StringBuilder();
			for (RtsPick p : picks(stations(), null, 0))
				sb.append(p).append("\n");
			Files.writeString(log.toPath(), sb);
			// The picks are written one per line to a temp file, and PickSenderFromFile reads that
			// file and publishes them.
			FileSystemXmlApplicationContext sender = new FileSystemXmlApplicationContext("PickSender.xml");
			PickSenderFromFile ps = sender.getBean(PickSenderFromFile.class);
			ps.setFileName(log.getPath());
			ps.readAndSend();
			sender.close();

			RtsOrigin o = null;
			String eventId = null;
			List<Integer> phases = new ArrayList<Integer>();
			// Reads until the topic falls silent: 30 s per wait until an origin with all 10 phases
			// has come, then 3 s. Text messages carry the event id; byte messages carry a
			// serialized RtsOrigin.
			for (Message m; (m = loc.receive(o != null && o.arr.size() == 10 ? 3000 : 30000)) != null;) {
				if (m instanceof TextMessage)
					eventId = ((TextMessage) m).getText();
				else {
					byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
					((BytesMessage) m).readBytes(b);
					o = (RtsOrigin) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
					phases.add(o.arr.size());
				}
			}
			// The origin is published again as phases are added, first with 8, then 9, then 10.
			assertEquals(Arrays.asList(8, 9, 10), phases);
			assertEquals(LAT, o.lat, 0.03);
			assertEquals(LON, o.lon, 0.03);
			assertEquals(OT, o.originTime.getTime(), 500);
			assertEquals(o.eventId, eventId);
			// The stored event must match the last published origin, both in latitude and in phase
			// count.
			Catalog cat = ctx.getBean(SeedVolumeService.class).findEventInfo(eventId).getCatalogs().get(0);
			assertEquals(LAT, cat.getLat(), 0.03);
			assertEquals(o.arr.size(), cat.getPhases().size());
		} finally {
			conn.close();
			c.stop();
			ctx.getBean(AutoLocClass.class).stop();
			// Removes only the rows this test can have written: events of network XX in 2001, and
			// picks whose id starts with the 2001 onset date.
			jdbc.update("DELETE FROM event_info WHERE event_id LIKE 'XX.2001%'");
			jdbc.update("DELETE FROM pick WHERE id LIKE '2001-%'");
			ctx.close();
			log.delete();
			// pick.log is deleted only if it did not exist before the test.
			if (!hadPickLog)
				pickLog.delete();
		}
	}

	@Test
	public void eventFileAutoLocationLocatesTheEventOfAFile() throws Exception {
		// If a pha directory exists in the working directory afterwards, it is deleted together
		// with its files.
		File f = File.createTempFile("event", ".mseed"), pha = new File("pha");
		Random r = new Random(3);
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (RtsPick p : picks(stations(), null, 0)) {
				// Each trace starts 60 s before OT rounded down to the whole second, that is
				// 06:27:01.000. It has 12000 samples at 10 ms, so it covers 120 s.
				long t0 = OT / 1000 * 1000 - 60000;
				int[] s = new int[12000];
				for (int i = 0; i < s.length; i++) {
					double x = (t0 + i * 10 - p.on) / 1000.0;
					// Noise with an SD of 20 everywhere. From the onset on, a 3 Hz sine (6*pi*x
					// rad) of amplitude 5000 is added, decaying by a factor e every 4 s.
					s[i] = (int) (r.nextGaussian() * 20 + (x < 0 ? 0 : 5000 * Math.sin(6 * Math.PI * x) * Math.exp(-x / 4)));
				}
				// Written at 100 samples/s with a blank location code; the channel matches the one
				// each pick carries.
				out.write(MiniSeedData.records("XX", p.getChannelLocator().getStationCode(), "  ", "BHZ", t0, 100, s, false));
			}
		}
		try {
			SeedVolume sv = new SeedVolume();
			assertTrue(sv.readEvtFile(f.getPath()));
			// The located source is read from the static EvtData.source.
			new EventFileAutoLocation(sv).run();
			assertEquals(LAT, EvtData.source.getLat(), 0.03);
			assertEquals(LON, EvtData.source.getLon(), 0.03);
			assertEquals(OT, EvtData.source.getOriginTime().getTime(), 500);
		} finally {
			f.delete();
			if (pha.isDirectory()) {
				for (File x : pha.listFiles())
					x.delete();
				pha.delete();
			}
		}
	}

	/** AutoLocation as AutoLocClass.init and AutoLoc.xml set it up; the origins it reports. */
	static List<RtsOrigin> locate(List<RtsPick> picks) throws Exception {
		Hashtable<String, AutoLocStation> st = stations();
		LocSATWrapper w = new LocSATWrapper();
		w.setVerbose(false);
		AutoLocation al = new AutoLocation();
		al.setLocsat(w);
		al.setDelayResult(false);
		al.setStnList(st, null);
		w.setStations(st);
		al.setBeamList(LocationBeam.buildBeams(st, new File("cfg", "beams.txt")), null);
		List<RtsOrigin> r = new ArrayList<RtsOrigin>();
		for (RtsPick p : picks) {
			// loopPick returns null when a pick yields nothing. The origins are kept in the order
			// they came, so the last element is the latest state of an origin.
			List<RtsOrigin> o = al.loopPick(p, 0);
			if (o != null)
				r.addAll(o);
		}
		al.shutdown();
		return r;
	}

	@Test
	public void aLatePickIsLeftOutOfTheOrigin() throws Exception {
		// ST04's onset is 15 s late, so exactly one origin is expected, built from the other nine
		// stations.
		List<RtsOrigin> r = locate(picks(stations(), "ST04", 15));
		assertEquals(1, r.size());
		RtsOrigin o = r.get(0);
		assertEquals(9, o.arr.size());
		for (RtsPhase p : o.arr)
			assertFalse(p.getStationCode().equals("ST04"));
		assertEquals(LAT, o.lat, 0.03);
		assertEquals(LON, o.lon, 0.03);
		assertEquals(OT, o.originTime.getTime(), 500);
	}

	@Test
	public void sevenPicksOrNoiseMakeNoOrigin() throws Exception {
		// Takes the first seven picks of the event and adds 40 random picks 1 h to 1 h 10 min
		// after OT. Neither the seven nor the scattered picks may produce an origin.
		List<RtsPick> l = new ArrayList<RtsPick>(picks(stations(), null, 0).subList(0, 7));
		Random r = new Random(5);
		for (int i = 0; i < 40; i++)
			l.add(pick(String.format("ST%02d", 1 + r.nextInt(10)), OT + 3600000 + r.nextInt(600000)));
		Collections.sort(l);
		assertEquals(0, locate(l).size());
	}

	/**
	 * An earlier pick at a station of the origin replaces that station's pick when the origin takes
	 * it (0.2 s early), and leaves it in place when the origin refuses it (9 s early).
	 */
	@Test
	public void anEarlierPickAtAStationOfTheOriginTakesThePlaceOfItsPick() throws Exception {
		for (double early : new double[] { 0.2, 9 }) {
			List<RtsPick> l = picks(stations(), null, 0);
			// The extra pick is at the station of the earliest pick, 200 ms or 9000 ms before it.
			RtsPick old = l.get(0), p = pick(old.getChannelLocator().getStationCode(), old.on - Math.round(early * 1000));
			l.add(p);
			List<RtsOrigin> r = locate(l);
			List<String> want = new ArrayList<String>(), got = new ArrayList<String>();
			// The expected ids are all picks except the one that should be dropped: the old pick
			// when the new one is 0.2 s early, the new pick when it is 9 s early.
			for (RtsPick x : l)
				if (x != (early < 1 ? old : p))
					want.add(x.id);
			for (RtsPick x : r.get(r.size() - 1).pcks) // the origin, as the locator holds it now
				got.add(x.id);
			Collections.sort(want);
			Collections.sort(got);
			assertEquals(want, got);
			List<RtsPhase> arr = r.get(r.size() - 1).arr, sorted = new ArrayList<RtsPhase>(arr);
			Collections.sort(sorted);
			assertEquals(sorted, arr); // the phases stay in time order
		}
	}

	/** FindBeam: a beam task that throws leaves the other task of its round awaited, its origin kept. */
	@Test
	public void aFailingBeamTaskLeavesTheOthersOfItsRoundAwaited() {
		RtsOrigin found = new RtsOrigin();
		// Two beams are fed together. The first throws at once, and the second sleeps 500 ms, so
		// it finishes after the failure. feed must still wait for the second beam and add its
		// origin to r.
		FindBeam fb = new FindBeam(2, null);
		fb.setBeamList(Arrays.asList(new LocationBeam() {
			public RtsOrigin feed(RtsPick td, boolean addOnly) {
				throw new IllegalStateException("a failing beam");
			}
		}, new LocationBeam() {
			public RtsOrigin feed(RtsPick td, boolean addOnly) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				return found;
			}
		}));
		List<RtsOrigin> r = new ArrayList<RtsOrigin>();
		// A null pick is enough here, because neither beam reads it.
		fb.feed(null, false, r);
		fb.shutdown();
		assertEquals(1, r.size());
		assertSame(found, r.get(0));
	}

	/** RtsPhase: phases equal by id and used flag are one in a hash set. */
	@Test
	public void equalPhasesAreOneInAHashSet() {
		RtsPhase a = new RtsPhase(), b = new RtsPhase();
		// Only id is set, so the used flag keeps its default on both phases.
		a.id = b.id = "2001-05-12 06:28:14.282 XX.ST01..BHZ";
		assertEquals(1, new HashSet<RtsPhase>(Arrays.asList(a, b)).size());
	}
}
