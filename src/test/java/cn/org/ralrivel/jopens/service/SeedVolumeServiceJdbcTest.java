/*
 * Runs SeedVolumeService against a real database from the Spring context in DB.xml, opened once
 * for the class. It checks writing and reading back events, deleting catalogs, and building the
 * default dataless volume. Each test uses its own event id, and the @After step removes the rows
 * the tests create: the event, the picks and amplitudes of station TST, and the stations of
 * network TT. A JdbcTemplate on the same DataSource queries tables directly where the service
 * offers no view.
 */
package cn.org.ralrivel.jopens.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.CatalogR;
import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Mag;
import cn.org.ralrivel.jopens.entity.MagType;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.entity.StationAmplitude;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.jopens.entity.seed.Station;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The service's rules on the database of DB.xml (db.url, db.user, db.password; default rts at localhost). */
public class SeedVolumeServiceJdbcTest {

	static FileSystemXmlApplicationContext ctx;
	static SeedVolumeService svs;
	static JdbcTemplate jdbc;
	/**
	 * JUnit 4 makes a new instance for each test method, so every test gets its own nanoTime-based
	 * id and does not meet rows from another test.
	 */
	final String eventId = "test-" + System.nanoTime();

	@BeforeClass
	public static void open() {
		ctx = new FileSystemXmlApplicationContext("DB.xml");
		svs = (SeedVolumeService) ctx.getBean("seedVolumeService");
		// The template takes the context's DataSource by type, which fails if the context has none
		// or several.
		jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
	}

	@AfterClass
	public static void close() {
		ctx.close();
	}

	@After
	public void clean() {
		jdbc.update("DELETE FROM event_info WHERE event_id = ?", eventId);
		// Amplitudes are deleted while their picks still exist, because the subquery finds them
		// through the pick ids.
		jdbc.update("DELETE FROM station_amplitude WHERE pick_id IN (SELECT id FROM pick WHERE sta_code = 'TST')");
		jdbc.update("DELETE FROM pick WHERE sta_code = 'TST'");
		jdbc.update("DELETE FROM seed_station WHERE net_code = 'TT'");
	}

	private Catalog catalog(Catalog c, String id, String... chans) {
		c.setId(id);
		c.setOriginTime(new Date(1700000000000L));
		c.setOriginTimeFrac(1234);
		c.setLat(30.5);
		c.setLon(104.25);
		c.setDepth(10);
		c.setLocPha(chans.length);
		c.setRms(Double.NaN);
		c.setLocation("四川");
		for (String ch : chans) {
			Phase ph = new Phase();
			ph.setChannelLocator(new ChannelLocator("TT", "TST", "", ch));
			ph.setPhaseName("Pg");
			ph.setPhaseTime(new Date(1700000010000L));
			ph.setPhaseTimeFrac(5670);
			ph.setDistance(55.5);
			Pick p = new Pick();
			p.setChannelLocator(ph.getChannelLocator());
			p.setFullPickTime(ph.getFullPhaseTime());
			p.setPhaseHintCode("P");
			p.setCreateTime(new Date(1700000020000L));
			// The id is built last, from the pick as filled in above.
			p.setId(Pick.buildId(p));
			ph.setPick(p);
			c.getPhases().add(ph);
		}
		Mag m = new Mag();
		m.setMagType(new MagType("ML"));
		m.setMagVal(3.2);
		m.setMagStn(5);
		c.getMags().add(m);
		return c;
	}

	private StationMagnitude stationMagnitude(Catalog c, Pick p) {
		StationAmplitude sa = new StationAmplitude();
		sa.setAmplitudeType("ML");
		sa.setAmplitudeValue(1.5e-6f);
		sa.setPeroidValue(-1f);
		sa.setTimeWindowReference(new Date(1700000011000L));
		sa.setTimeWindowReferenceFrac(40);
		sa.setTimeWindowEnd(45f);
		sa.setPick(p);
		// Ids are built only after their parts are set: the amplitude's after its pick, and the
		// station magnitude's after its catalog and amplitude.
		sa.setId(StationAmplitude.buildId(sa));
		StationMagnitude sm = new StationMagnitude();
		sm.setCatalog(c);
		sm.setStationAmplitude(sa);
		sm.setId(StationMagnitude.buildId(sm));
		return sm;
	}

	/** The flow of DBUtil.writeRtsOrigin: unknown, created, saved with a catalog, saved again. */
	@Test
	public void eventWrittenAndReadBackWhole() {
		// A fresh id has no event yet.
		assertNull(svs.findEventInfo(eventId));
		// Creates the event with only its time window and no catalogs.
		svs.updateRtsEventInfo(eventId, new Date(1699999990000L), new Date(1700000300000L));
		EventInfo info = svs.findEventInfo(eventId);
		assertTrue(info.getCatalogs().isEmpty());
		assertEquals(new Date(1700000300000L), info.getEndTime());

		Catalog c = catalog(new CatalogA(), eventId + "-1", "HHZ", "BHZ");
		// The station magnitude is tied to the HHZ pick of the first phase.
		c.getStationMagnitudes().add(stationMagnitude(c, c.getPhases().get(0).getPick()));
		info.getCatalogs().add(c);
		info.setAgency("XX");
		info.setPreferedCatalog(c);
		info.setPreferedMagnitude(c.getMags().get(0));
		svs.updateEventInfo(info);

		EventInfo back = svs.findEventInfo(eventId);
		assertEquals("XX", back.getAgency());
		assertEquals(1, back.getCatalogs().size());
		Catalog b = back.getCatalogs().get(0);
		assertTrue(b instanceof CatalogA);
		assertSame(back, b.getEventInfo());
		assertSame(b, back.getPreferedCatalog());
		// Origin time 1700000000000 ms with frac 1234 is expected back as 1700000000123 ms, so the
		// frac counts tenths of a millisecond.
		assertEquals(new Date(1700000000123L), b.getFullOriginTime());
		// A NaN rms must survive the store and read back as NaN.
		assertTrue(Double.isNaN(b.getRms()));
		// The non-ASCII location must survive the round trip unchanged.
		assertEquals("四川", b.getLocation());
		assertEquals(2, b.getPhases().size());
		Phase ph = b.getPhases().get(1);
		assertEquals(new ChannelLocator("TT", "TST", "", "BHZ"), ph.getChannelLocator());
		// 1700000010000 ms with frac 5670 gives 1700000010567 ms.
		assertEquals(new Date(1700000010567L), ph.getPick().getFullPickTime());
		// Pick ids come back as written, not renumbered.
		assertEquals(c.getPhases().get(1).getPick().getId(), ph.getPick().getId());
		assertEquals(55.5, ph.getDistance(), 0);
		Mag m = b.getMags().get(0);
		// The magnitude gets a positive id once it is saved.
		assertTrue(m.getId() > 0);
		assertEquals("ML", m.getMagType().getId());
		assertSame(m, back.getPreferedMagnitude());
		// A null location still finds the HHZ amplitude stored with an empty location.
		StationAmplitude sa = b.findStationMagnitude(new ChannelLocator("TT", "TST", null, "HHZ"), "ML").getStationAmplitude();
		assertEquals(1.5e-6f, sa.getAmplitudeValue(), 0);
		assertEquals(40, sa.getTimeWindowReferenceFrac());
		// The amplitude's pick and the phase's pick must be one object after loading, not two
		// copies.
		assertSame(b.findPhaseByName(sa.getPick().getId()).getPick(), sa.getPick());

		// a newer solution with the same catalog id replaces the old one, preferred magnitude kept by id
		b.getPhases().remove(1);
		// Saves again after the first catalog loses its BHZ phase and a CatalogR is added under a
		// second id.
		back.getCatalogs().add(catalog(new CatalogR(), eventId + "-2", "HHZ"));
		svs.updateEventInfo(back);
		EventInfo again = svs.findEventInfo(eventId);
		assertEquals(2, again.getCatalogs().size());
		assertEquals(1, again.getCatalogs().get(0).getPhases().size());
		assertTrue(again.getCatalogs().get(1) instanceof CatalogR);
		// The ids are compared because reading back makes new objects.
		assertEquals(m.getId(), again.getPreferedMagnitude().getId());

		// amplitudes carried on to the second catalog keep their station magnitude id
		StationMagnitude sm = b.getStationMagnitudes().get(0);
		// Hands the first catalog's station magnitude to the second catalog, and expects its id to
		// stay the same.
		svs.updateCatalog(eventId + "-2", Collections.singletonList(sm));
		List<StationMagnitude> sms = svs.findEventInfo(eventId).getCatalogs().get(1).getStationMagnitudes();
		assertEquals(sm.getId(), sms.get(0).getId());
	}

	@Test
	public void catalogDeletedWithWhatHangsUnderIt() {
		// Both times are simply now, because this test is only about the catalog.
		svs.updateRtsEventInfo(eventId, new Date(), new Date());
		EventInfo info = svs.findEventInfo(eventId);
		Catalog c = catalog(new CatalogA(), eventId + "-1", "HHZ");
		c.getStationMagnitudes().add(stationMagnitude(c, c.getPhases().get(0).getPick()));
		info.getCatalogs().add(c);
		info.setPreferedCatalog(c);
		info.setPreferedMagnitude(c.getMags().get(0));
		svs.updateEventInfo(info);

		// Deleting the preferred catalog must also clear the event's preferred catalog and
		// preferred magnitude.
		svs.deleteCatalog(eventId, c.getId());
		EventInfo back = svs.findEventInfo(eventId);
		assertTrue(back.getCatalogs().isEmpty());
		assertNull(back.getPreferedCatalog());
		for (String t : Arrays.asList("phase", "mag", "station_magnitude"))
			assertEquals(t, 0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM " + t + " WHERE catalog_id = ?", Integer.class, c.getId()));
		// The column must be NULL, for which queryForObject returns null.
		assertNull(jdbc.queryForObject("SELECT prefered_mag_id FROM event_info WHERE event_id = ?", Long.class, eventId));
	}

	@Test
	public void defaultDatalessHoldsTheMatchingStations() {
		// Two stations of network TT are inserted, and only TSA gets a channel.
		jdbc.update("INSERT INTO seed_station VALUES ('TT', 'TSA', 30, 104, 500), ('TT', 'TSB', 31, 105, 600)");
		jdbc.update("INSERT INTO seed_channel VALUES ('TT', 'TSA', '', 'BHZ', 30, 104, 500)");
		// Asking for TSA must give exactly one station, with its BHZ channel.
		List<Station> st = svs.findDefaultDataless("TSA").getSeedConfig().getStation();
		assertEquals(1, st.size());
		assertEquals("TT", st.get(0).getBlockette050().getNetworkCode());
		assertEquals("BHZ", st.get(0).getChannel().get(0).getBlockette052().getChannel());
	}
}
