/*
 * Implements SeedVolumeService with Spring's JdbcTemplate and MySQL upserts (ON DUPLICATE KEY
 * UPDATE). A read builds an EventInfo graph in stages: the event row, then its catalogs keyed by
 * id, then picks, phases, magnitudes and station magnitudes joined through catalog back to the
 * event, each stage linking its rows to objects from earlier stages through id maps. A write goes
 * event first, then each catalog, and writes each pick before the phase or amplitude that names
 * it. Doubles pass through num and dbl, so NaN stands for SQL NULL in both directions.
 */
package cn.org.ralrivel.jopens.service;

import cn.org.ralrivel.jopens.entity.CaliInfo;
import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.CatalogC;
import cn.org.ralrivel.jopens.entity.CatalogI;
import cn.org.ralrivel.jopens.entity.CatalogR;
import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Mag;
import cn.org.ralrivel.jopens.entity.MagType;
import cn.org.ralrivel.jopens.entity.NetworkInfo;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.entity.StationAmplitude;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.jopens.entity.seed.Blockette050;
import cn.org.ralrivel.jopens.entity.seed.Blockette052;
import cn.org.ralrivel.jopens.entity.seed.Channel;
import cn.org.ralrivel.jopens.entity.seed.Dataless;
import cn.org.ralrivel.jopens.entity.seed.Station;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionTemplate;

/** SeedVolumeService over the tables of src/main/sql/schema.sql. */
public class SeedVolumeServiceJdbc implements SeedVolumeService {

	private static final String PICK_COLS = "id,net_code,sta_code,loc_id,chn_code,pick_time,pick_time_frac,phase_hint,"
			+ "picker_id,filter_id,status,create_time,create_time_frac";
	private static final String AMP_COLS = "id,pick_id,amplitude_type,amplitude_value,peroid_value,peroid_used,"
			+ "peroid_error,time_window_reference,time_window_reference_frac,time_window_begin,time_window_end,"
			+ "time_window_used,create_time,create_time_frac";
	/**
	 * Built once by upsert when the class loads, e.g. UPSERT_SM is INSERT INTO station_magnitude
	 * (catalog_id,id,station_amplitude_id) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE id =
	 * VALUES(id), station_amplitude_id = VALUES(station_amplitude_id), so callers must pass values
	 * in exactly the column order.
	 */
	private static final String UPSERT_PICK = upsert("pick", PICK_COLS);
	private static final String UPSERT_AMP = upsert("station_amplitude", AMP_COLS);
	private static final String UPSERT_SM = upsert("station_magnitude", "catalog_id,id,station_amplitude_id");
	private static final String UPSERT_MT = upsert("moment_tensor", "event_id,depth,mxx,myy,mzz,mxy,mxz,myz,mw,pdc,"
			+ "strike1,dip1,rake1,strike2,dip2,rake2,vr,nsta,save_time");
	/**
	 * Appended after a child table aliased x to keep only rows of this event's catalogs; each use
	 * takes one more eventId argument, which is why the pick query passes it twice.
	 */
	private static final String IN_EVENT = " JOIN catalog c ON c.id = x.catalog_id WHERE c.event_id = ?";

	private final JdbcTemplate jdbc;
	/**
	 * Built on the same DataSource as jdbc, so JdbcTemplate calls inside a tx callback run on the
	 * transaction's connection and commit or roll back together.
	 */
	private final TransactionTemplate tx;

	/** Reads the own network at once, so that a program fails at its start while the database is away. */
	public SeedVolumeServiceJdbc(DataSource ds) {
		jdbc = new JdbcTemplate(ds);
		tx = new TransactionTemplate(new DataSourceTransactionManager(ds));
		findNetworkInfoSelf();
	}

	/** One transaction, so the event is read whole from one snapshot while a writer may be at work. */
	public EventInfo findEventInfo(String eventId) {
		return tx.execute(s -> readEventInfo(eventId));
	}

	/**
	 * The order of the queries matters: phases, mags and station magnitudes look up their catalog
	 * in cats, and phases and amplitudes look up their pick in picks, so catalogs and picks must
	 * be read first.
	 */
	private EventInfo readEventInfo(String eventId) {
		// The lambda can't assign locals, so the preferred catalog id and magnitude id are parked
		// here and resolved at the end, once the objects they name exist; a NULL prefered_mag_id
		// reads as 0.
		Object[] pref = new Object[2];
		List<EventInfo> found = jdbc.query("SELECT * FROM event_info WHERE event_id = ?", (rs, i) -> {
			EventInfo e = new EventInfo();
			pref[0] = rs.getString("prefered_catalog_id");
			pref[1] = rs.getLong("prefered_mag_id");
			e.setEventId(rs.getString("event_id"));
			e.setStartTime(date(rs, "start_time"));
			e.setEndTime(date(rs, "end_time"));
			e.setCreateTime(date(rs, "create_time"));
			e.setCreateTimeFrac(rs.getInt("create_time_frac"));
			e.setAgency(rs.getString("agency"));
			return e;
		}, eventId);
		// An unknown event returns null before any other query runs.
		if (found.isEmpty())
			return null;
		EventInfo info = found.get(0);
		// Insertion order keeps the ORDER BY save_time, id, so catalogs come out oldest first.
		Map<String, Catalog> cats = new LinkedHashMap<String, Catalog>();
		jdbc.query("SELECT * FROM catalog WHERE event_id = ? ORDER BY save_time, id", rs -> {
			// updateEventInfo stores the letter taken from the class name, and this switch maps it
			// back to the same subclass.
			Catalog c = newCatalog(rs.getString("catalog_type"));
			c.setId(rs.getString("id"));
			c.setEventInfo(info);
			c.setOriginTime(date(rs, "origin_time"));
			c.setOriginTimeFrac(rs.getInt("origin_time_frac"));
			c.setLat(dbl(rs, "lat"));
			c.setLon(dbl(rs, "lon"));
			c.setDepth(dbl(rs, "depth"));
			c.setLocPha(rs.getInt("loc_pha"));
			c.setSaveTime(date(rs, "save_time"));
			c.setRms(dbl(rs, "rms"));
			c.setGap(dbl(rs, "gap"));
			c.setErh(dbl(rs, "erh"));
			c.setErz(dbl(rs, "erz"));
			c.setM(dbl(rs, "m"));
			c.setMSource(rs.getString("m_source"));
			c.setLocation(rs.getString("location"));
			c.setOperator(rs.getString("operator"));
			cats.put(c.getId(), c);
			info.getCatalogs().add(c);
		}, eventId);
		// One Pick object per id, shared by every phase and station amplitude that points at it;
		// UNION drops rows found by both branches.
		Map<String, Pick> picks = new HashMap<String, Pick>();
		jdbc.query("SELECT p.* FROM pick p JOIN phase x ON x.pick_id = p.id" + IN_EVENT
				+ " UNION SELECT p.* FROM pick p JOIN station_amplitude a ON a.pick_id = p.id"
				+ " JOIN station_magnitude x ON x.station_amplitude_id = a.id" + IN_EVENT, rs -> {
			Pick p = new Pick();
			p.setId(rs.getString("id"));
			p.setChannelLocator(channel(rs));
			p.setPickTime(date(rs, "pick_time"));
			p.setPickTimeFrac(rs.getInt("pick_time_frac"));
			p.setPhaseHintCode(rs.getString("phase_hint"));
			p.setPickerId(rs.getString("picker_id"));
			p.setFilterId(rs.getString("filter_id"));
			p.setStatus(rs.getString("status"));
			p.setCreateTime(date(rs, "create_time"));
			p.setCreateTimeFrac(rs.getInt("create_time_frac"));
			picks.put(p.getId(), p);
		}, eventId, eventId);
		jdbc.query("SELECT x.* FROM phase x" + IN_EVENT + " ORDER BY x.id", rs -> {
			Phase ph = new Phase();
			ph.setChannelLocator(channel(rs));
			ph.setPhaseName(rs.getString("phase_name"));
			ph.setPhaseTime(date(rs, "phase_time"));
			ph.setPhaseTimeFrac(rs.getInt("phase_time_frac"));
			ph.setDistance(dbl(rs, "distance"));
			ph.setAzimuth(dbl(rs, "azimuth"));
			ph.setResidual(dbl(rs, "residual"));
			// picks.get gives null when pick_id is NULL.
			ph.setPick(picks.get(rs.getString("pick_id")));
			cats.get(rs.getString("catalog_id")).getPhases().add(ph);
		}, eventId);
		// Keyed by id so the preferred magnitude can be resolved after all catalogs are read.
		Map<Long, Mag> mags = new HashMap<Long, Mag>();
		jdbc.query("SELECT x.* FROM mag x" + IN_EVENT + " ORDER BY x.id", rs -> {
			Mag m = new Mag();
			m.setId(rs.getLong("id"));
			m.setMagType(new MagType(rs.getString("mag_type")));
			m.setMagVal(dbl(rs, "mag_val"));
			m.setMagStn(rs.getInt("mag_stn"));
			mags.put(m.getId(), m);
			cats.get(rs.getString("catalog_id")).getMags().add(m);
		}, eventId);
		// sm_id renames the station magnitude id, because a.* already brings the amplitude id as
		// id.
		jdbc.query("SELECT x.catalog_id, x.id AS sm_id, a.* FROM station_magnitude x"
				+ " JOIN station_amplitude a ON a.id = x.station_amplitude_id" + IN_EVENT + " ORDER BY x.id", rs -> {
			StationAmplitude sa = new StationAmplitude();
			sa.setId(rs.getString("id"));
			sa.setPick(picks.get(rs.getString("pick_id")));
			sa.setAmplitudeType(rs.getString("amplitude_type"));
			// A NULL amplitude field becomes NaN through dbl, and the float cast keeps it NaN.
			sa.setAmplitudeValue((float) dbl(rs, "amplitude_value"));
			sa.setPeroidValue((float) dbl(rs, "peroid_value"));
			sa.setPeroidUsed(rs.getInt("peroid_used"));
			sa.setPeroidError((float) dbl(rs, "peroid_error"));
			sa.setTimeWindowReference(date(rs, "time_window_reference"));
			sa.setTimeWindowReferenceFrac(rs.getInt("time_window_reference_frac"));
			sa.setTimeWindowBegin((float) dbl(rs, "time_window_begin"));
			sa.setTimeWindowEnd((float) dbl(rs, "time_window_end"));
			sa.setTimeWindowUsed(rs.getInt("time_window_used"));
			sa.setCreateTime(date(rs, "create_time"));
			sa.setCreateTimeFrac(rs.getInt("create_time_frac"));
			Catalog c = cats.get(rs.getString("catalog_id"));
			StationMagnitude sm = new StationMagnitude();
			sm.setId(rs.getString("sm_id"));
			sm.setCatalog(c);
			sm.setStationAmplitude(sa);
			c.getStationMagnitudes().add(sm);
		}, eventId);
		// An id that matches nothing read here leaves that preference null.
		info.setPreferedCatalog(cats.get(pref[0]));
		info.setPreferedMagnitude(mags.get(pref[1]));
		return info;
	}

	public void updateRtsEventInfo(String eventId, Date start, Date end) {
		// A new event gets a row with only the window; for a known event_id only start_time and
		// end_time change, leaving agency, catalogs and preferences as they are.
		jdbc.update("INSERT INTO event_info (event_id, start_time, end_time) VALUES (?, ?, ?)"
				+ " ON DUPLICATE KEY UPDATE start_time = VALUES(start_time), end_time = VALUES(end_time)", eventId, start, end);
	}

	public void deleteCatalog(String eventId, String catalogId) {
		// Both ids must match, so the id of another event's catalog deletes nothing.
		jdbc.update("DELETE FROM catalog WHERE event_id = ? AND id = ?", eventId, catalogId);
	}

	public NetworkInfo findNetworkInfoSelf() {
		// Takes the first row with is_self set; the query gives no order, so with several such
		// rows any one of them may come back, and only its id is filled in.
		List<String> ids = jdbc.queryForList("SELECT id FROM network_info WHERE is_self LIMIT 1", String.class);
		if (ids.isEmpty())
			throw new IllegalStateException("No own network (is_self) in table network_info");
		NetworkInfo ni = new NetworkInfo();
		ni.setId(ids.get(0));
		return ni;
	}

	public void updateEventInfo(EventInfo info) {
		if (info == null)
			return;
		// All writes below share one transaction, so a runtime failure rolls the whole event back.
		tx.executeWithoutResult(s -> {
			String eid = info.getEventId();
			// On a known event this overwrites each column listed but not the preferences, which
			// are set by the UPDATE at the end.
			jdbc.update("INSERT INTO event_info (event_id, start_time, end_time, create_time, create_time_frac, agency)"
					+ " VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE start_time = VALUES(start_time),"
					+ " end_time = VALUES(end_time), create_time = VALUES(create_time),"
					+ " create_time_frac = VALUES(create_time_frac), agency = VALUES(agency)",
					eid, info.getStartTime(), info.getEndTime(), info.getCreateTime(), info.getCreateTimeFrac(), info.getAgency());
			for (Catalog c : info.getCatalogs()) {
				// Deleting first replaces a catalog of the same id whole and keeps the INSERT from
				// meeting a duplicate id.
				jdbc.update("DELETE FROM catalog WHERE id = ?", c.getId());
				// catalog_type is the class name after its 7-character prefix: CatalogI gives "I",
				// which newCatalog maps back.
				jdbc.update("INSERT INTO catalog (id, event_id, catalog_type, origin_time, origin_time_frac, lat, lon, depth,"
						+ " loc_pha, save_time, rms, gap, erh, erz, m, m_source, location, operator)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						c.getId(), eid, c.getClass().getSimpleName().substring(7), c.getOriginTime(), c.getOriginTimeFrac(),
						num(c.getLat()), num(c.getLon()), num(c.getDepth()), c.getLocPha(), c.getSaveTime(), num(c.getRms()),
						num(c.getGap()), num(c.getErh()), num(c.getErz()), num(c.getM()), c.getMSource(), c.getLocation(),
						c.getOperator());
				for (Phase ph : c.getPhases()) {
					// The pick row is upserted before the phase row that stores its id.
					writePick(ph.getPick());
					ChannelLocator cl = ph.getChannelLocator();
					jdbc.update("INSERT INTO phase (catalog_id, pick_id, net_code, sta_code, loc_id, chn_code, phase_name,"
							+ " phase_time, phase_time_frac, distance, azimuth, residual) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							c.getId(), ph.getPick() == null ? null : ph.getPick().getId(), cl == null ? null : cl.getNetCode(),
							cl == null ? null : cl.getStationCode(), cl == null ? null : cl.getLocID(),
							cl == null ? null : cl.getChanCode(), ph.getPhaseName(), ph.getPhaseTime(), ph.getPhaseTimeFrac(),
							num(ph.getDistance()), num(ph.getAzimuth()), num(ph.getResidual()));
				}
				// A positive id is inserted as given; otherwise the generated key is written back
				// into the Mag, so a preferred magnitude that is this same object carries its new
				// id into the final UPDATE.
				for (Mag m : c.getMags()) {
					if (m.getId() > 0)
						jdbc.update("INSERT INTO mag (id, catalog_id, mag_type, mag_val, mag_stn) VALUES (?, ?, ?, ?, ?)",
								m.getId(), c.getId(), m.getMagType().getId(), num(m.getMagVal()), m.getMagStn());
					else
						m.setId(insertKey("INSERT INTO mag (catalog_id, mag_type, mag_val, mag_stn) VALUES (?, ?, ?, ?)",
								c.getId(), m.getMagType().getId(), num(m.getMagVal()), m.getMagStn()));
				}
				// Station magnitudes are upserted, not deleted first.
				writeStationMagnitudes(c.getId(), c.getStationMagnitudes());
			}
			// a preferred magnitude of a catalog replaced above is gone: the preference is cleared
			jdbc.update("UPDATE event_info SET prefered_catalog_id = ?, prefered_mag_id = (SELECT id FROM mag WHERE id = ?)"
					+ " WHERE event_id = ?",
					info.getPreferedCatalog() == null ? null : info.getPreferedCatalog().getId(),
					info.getPreferedMagnitude() == null ? null : info.getPreferedMagnitude().getId(), eid);
		});
	}

	public void updateCatalog(String catalogId, List<StationMagnitude> sms) {
		// In a transaction, so each pick, amplitude and station magnitude row is written together
		// with the others or not at all.
		tx.executeWithoutResult(s -> writeStationMagnitudes(catalogId, sms));
	}

	public void writeCaliInfo(CaliInfo ci) {
		// Plain INSERT: each call adds a row.
		jdbc.update("INSERT INTO cali_info (net_code, sta_code, loc_id, cali_type, start_time, start_time_frac, end_time,"
				+ " end_time_frac) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", ci.getNetCode(), ci.getStaCode(), ci.getLocId(),
				ci.getCaliType(), ci.getStartTime(), ci.getStartTimeFrac(), ci.getEndTime(), ci.getEndTimeFrac());
	}

	public Dataless findDefaultDataless(String stationRegex) {
		Dataless dl = new Dataless();
		Map<String, Station> stations = new HashMap<String, Station>();
		jdbc.query("SELECT * FROM seed_station ORDER BY net_code, sta_code", rs -> {
			// String.matches needs the whole code to match, so "AB.*" takes ABC but not XABC;
			// stations of every network are tested.
			if (!rs.getString("sta_code").matches(stationRegex))
				return;
			Station s = new Station(new Blockette050(rs.getString("net_code"), rs.getString("sta_code"),
					dbl(rs, "lat"), dbl(rs, "lon"), dbl(rs, "elev")));
			// The net.sta key lets the channel query find its station; channels of stations
			// filtered out find no key and are dropped.
			stations.put(rs.getString("net_code") + "." + rs.getString("sta_code"), s);
			dl.getSeedConfig().getStation().add(s);
		});
		jdbc.query("SELECT * FROM seed_channel ORDER BY net_code, sta_code, loc_id, chn_code", rs -> {
			Station s = stations.get(rs.getString("net_code") + "." + rs.getString("sta_code"));
			if (s != null)
				s.getChannel().add(new Channel(new Blockette052(rs.getString("loc_id"), rs.getString("chn_code"),
						dbl(rs, "lat"), dbl(rs, "lon"), dbl(rs, "elev"))));
		});
		return dl;
	}

	public void writeMomentTensor(String eventId, double depth, double[] mt, double mw, double pdc, double[] planes,
			double vr, int nsta) {
		// Values in UPSERT_MT column order: 0 event_id, 1 depth, 2..7 the six tensor elements, 8
		// mw, 9 pdc, 10..15 strike, dip and rake of plane 1 and then plane 2, 16 vr, 17 nsta, 18
		// save_time; mt and planes must each hold at least six values.
		Object[] v = new Object[19];
		v[0] = eventId;
		v[1] = num(depth);
		for (int i = 0; i < 6; i++) {
			v[2 + i] = num(mt[i]);
			v[10 + i] = num(planes[i]);
		}
		v[8] = num(mw);
		v[9] = num(pdc);
		v[16] = num(vr);
		v[17] = nsta;
		// save_time is the time of writing; for an existing event_id the upsert replaces every
		// other column.
		v[18] = new Date();
		jdbc.update(UPSERT_MT, v);
	}

	/**
	 * For each station magnitude it upserts the pick, then the amplitude, then the link row, so
	 * each id is stored before a row refers to it; getStationAmplitude must not return null.
	 */
	private void writeStationMagnitudes(String catalogId, List<StationMagnitude> sms) {
		for (StationMagnitude sm : sms) {
			StationAmplitude a = sm.getStationAmplitude();
			writePick(a.getPick());
			jdbc.update(UPSERT_AMP, a.getId(), a.getPick() == null ? null : a.getPick().getId(), a.getAmplitudeType(),
					num(a.getAmplitudeValue()), num(a.getPeroidValue()), a.getPeroidUsed(), num(a.getPeroidError()),
					a.getTimeWindowReference(), a.getTimeWindowReferenceFrac(), num(a.getTimeWindowBegin()),
					num(a.getTimeWindowEnd()), a.getTimeWindowUsed(), a.getCreateTime(), a.getCreateTimeFrac());
			jdbc.update(UPSERT_SM, catalogId, sm.getId(), a.getId());
		}
	}

	private void writePick(Pick p) {
		// Without a pick nothing is written here, and the caller stores NULL as pick_id.
		if (p == null)
			return;
		ChannelLocator cl = p.getChannelLocator();
		// The pick's ChannelLocator must be set.
		jdbc.update(UPSERT_PICK, p.getId(), cl.getNetCode(), cl.getStationCode(), cl.getLocID(), cl.getChanCode(),
				p.getPickTime(), p.getPickTimeFrac(), p.getPhaseHintCode(), p.getPickerId(), p.getFilterId(), p.getStatus(),
				p.getCreateTime(), p.getCreateTimeFrac());
	}

	/**
	 * Asks the driver for generated keys and returns the single new key as a long.
	 */
	private long insertKey(String sql, Object... args) {
		KeyHolder kh = new GeneratedKeyHolder();
		jdbc.update(con -> {
			PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			new ArgumentPreparedStatementSetter(args).setValues(ps);
			return ps;
		}, kh);
		return kh.getKey().longValue();
	}

	/** INSERT of the columns, updating all but the first when the key exists. */
	private static String upsert(String table, String cols) {
		// Example: table t with cols "a,b" gives INSERT INTO t (a,b) VALUES (?, ?) ON DUPLICATE
		// KEY UPDATE b = VALUES(b).
		String[] c = cols.split(",");
		StringBuilder sb = new StringBuilder("INSERT INTO " + table + " (" + cols + ") VALUES (?");
		for (int i = 1; i < c.length; i++)
			sb.append(", ?");
		sb.append(") ON DUPLICATE KEY UPDATE ");
		for (int i = 1; i < c.length; i++)
			sb.append(i > 1 ? ", " : "").append(c[i]).append(" = VALUES(").append(c[i]).append(")");
		return sb.toString();
	}

	private static Catalog newCatalog(String type) {
		// Any non-null type other than I, C or R becomes a CatalogA.
		switch (type) {
		case "I":
			return new CatalogI();
		case "C":
			return new CatalogC();
		case "R":
			return new CatalogR();
		default:
			return new CatalogA();
		}
	}

	private static ChannelLocator channel(ResultSet rs) throws SQLException {
		return new ChannelLocator(rs.getString("net_code"), rs.getString("sta_code"), rs.getString("loc_id"),
				rs.getString("chn_code"));
	}

	/** NaN and infinities are kept as NULL, and read back as NaN. */
	private static Double num(double v) {
		return Double.isNaN(v) || Double.isInfinite(v) ? null : v;
	}

	private static double dbl(ResultSet rs, String col) throws SQLException {
		double v = rs.getDouble(col);
		// getDouble returns 0 for NULL, so wasNull is what tells a stored 0 from a missing value.
		return rs.wasNull() ? Double.NaN : v;
	}

	private static Date date(ResultSet rs, String col) throws SQLException {
		Timestamp t = rs.getTimestamp(col);
		// Copied into a plain Date, so callers never get a Timestamp.
		return t == null ? null : new Date(t.getTime());
	}
}
