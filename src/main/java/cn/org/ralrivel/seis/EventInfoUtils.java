package cn.org.ralrivel.seis;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.Mag;
import cn.org.ralrivel.jopens.entity.MagType;
import cn.org.ralrivel.jopens.service.SeedVolumeService;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Catalogs (database entities) from origins (SourceParam and seis phases) and back. Times are split
 * into whole seconds and a fraction in units of 100 us, as the entities keep them.
 */
public final class EventInfoUtils {

	private static final Set<String> issued = new LinkedHashSet<String>();

	private EventInfoUtils() {
	}

	/** Fills c from src with one phase per element of phases; the caller attaches the picks. */
	public static void buildCatalog(Catalog c, String eventId, SourceParam src, Phase[] phases, String agency,
			SeedVolumeService svs) {
		sourceParam2Catalog(src, c, svs);
		if (src.getCataId() == null)
			c.setId(eventId);
		if (c.getOperator() == null)
			c.setOperator(agency);
		for (Phase p : phases) {
			cn.org.ralrivel.jopens.entity.Phase ph = new cn.org.ralrivel.jopens.entity.Phase();
			ph.setChannelLocator(new ChannelLocator(p.getNetCode(), p.getStationCode(), p.getLocId(), p.getChanCode()));
			ph.setPhaseName(p.getPhaseName());
			if (p.getPhaseTime() != null) {
				ph.setPhaseTime(seconds(p.getPhaseTime()));
				ph.setPhaseTimeFrac(frac(p.getPhaseTime()));
			}
			ph.setDistance(p.getDistance());
			ph.setAzimuth(p.getAzimuth());
			ph.setResidual(p.getResi());
			c.getPhases().add(ph);
		}
	}

	/** As the other form, with the own network as agency. */
	public static void buildCatalog(Catalog c, String eventId, SourceParam src, Phase[] phases, SeedVolumeService svs) {
		buildCatalog(c, eventId, src, phases, svs.findNetworkInfoSelf().getId(), svs);
	}

	/** Origin, errors and magnitudes of c into sp. */
	public static void catalog2SourceParam(SourceParam sp, Catalog c) {
		sp.setCataId(c.getId());
		if (c.getEventInfo() != null)
			sp.setEventId(c.getEventInfo().getEventId());
		sp.setOriginTime(c.getFullOriginTime());
		sp.setLat(c.getLat());
		sp.setLon(c.getLon());
		sp.setDepth(c.getDepth());
		sp.setLocPha(c.getLocPha());
		sp.setRms(c.getRms());
		sp.setGapAzi(c.getGap());
		sp.erh = c.getErh();
		sp.erz = c.getErz();
		sp.setM(c.getM());
		sp.setMSource(c.getMSource());
		sp.setLocation(c.getLocation());
		sp.operator = c.getOperator();
		sp.saveTime = c.getSaveTime();
		for (Mag m : c.getMags()) {
			double v = m.getMagVal();
			switch (m.getMagType().getId()) {
			case "ML":
				sp.setMl(v);
				break;
			case "mb":
				sp.setMb(v);
				break;
			case "mB":
				sp.setMB(v);
				break;
			case "Mwp":
				sp.setMwp(v);
				break;
			case "Mw":
				sp.setMw(v);
				break;
			}
		}
	}

	/**
	 * Origin, errors and magnitudes of sp into c; the id is sp's catalog id. A network magnitude is
	 * made for each type that has station magnitudes.
	 */
	public static void sourceParam2Catalog(SourceParam sp, Catalog c, SeedVolumeService svs) {
		c.setId(sp.getCataId());
		if (sp.getOriginTime() != null) {
			c.setOriginTime(seconds(sp.getOriginTime()));
			c.setOriginTimeFrac(frac(sp.getOriginTime()));
		}
		c.setLat(sp.getLat());
		c.setLon(sp.getLon());
		c.setDepth(sp.getDepth());
		c.setLocPha(sp.getLocPha());
		if (sp.saveTime != null)
			c.setSaveTime(sp.saveTime);
		c.setRms(sp.getRms());
		c.setGap(sp.getGapAzi());
		c.setErh(sp.erh);
		c.setErz(sp.erz);
		c.setM(sp.getM());
		c.setMSource(sp.getMSource());
		c.setLocation(sp.getLocation());
		c.setOperator(sp.operator);
		addMag(c, "ML", sp.getMl(), sp.mag_ml);
		addMag(c, "mb", sp.getMb(), sp.mag_mb);
		addMag(c, "mB", sp.getMB(), sp.mag_mB);
		addMag(c, "Mwp", sp.getMwp(), sp.mag_mwp_tsuboi);
		addMag(c, "Mw", sp.getMw(), sp.mag_mw);
	}

	/**
	 * A new event id "NET.yyyyMMddHHmm.nnnn" from the first pick's minute: the lowest number that
	 * neither the database nor this process has given out yet.
	 */
	public static synchronized String getEventId(Date firstPick, String netCode, SeedVolumeService svs) {
		String id;
		int n = 1;
		do {
			id = String.format("%2$s.%1$tY%1$tm%1$td%1$tH%1$tM.%3$04d", firstPick, netCode, n++);
		} while (issued.contains(id) || svs != null && svs.findEventInfo(id) != null);
		issued.add(id);
		if (issued.size() > 1000)
			issued.remove(issued.iterator().next());
		return id;
	}

	private static void addMag(Catalog c, String type, double value, Hashtable<String, Double> stations) {
		if (stations == null || stations.isEmpty() || Double.isNaN(value))
			return;
		Mag m = new Mag();
		m.setMagType(new MagType(type));
		m.setMagVal(value);
		m.setMagStn(stations.size());
		c.getMags().add(m);
	}

	private static Date seconds(Date t) {
		return new Date(Math.floorDiv(t.getTime(), 1000) * 1000);
	}

	private static int frac(Date t) {
		return Math.floorMod(t.getTime(), 1000) * 10;
	}
}
