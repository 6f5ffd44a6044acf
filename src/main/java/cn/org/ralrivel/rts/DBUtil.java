/*
 * Turns an automatic location result into a stored event catalog. writeRtsOrigin finds or creates
 * the event record and sets its time window. It then builds a catalog from the source parameters
 * and phases, gives each phase an automatic P pick, and saves the event through SeedVolumeService.
 * toSourceParam copies the origin's location, errors and per-station magnitude tables into a
 * SourceParam and chooses one preferred magnitude. The duration of each service step is logged.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.NetworkInfo;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.message.EventInfoReference;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.EventInfoUtils;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.location.AutoMag;
import cn.org.ralrivel.seis.location.Magnitude;
import cn.org.ralrivel.seis.location.MagnitudeFactory;
import cn.org.ralrivel.seis.location.MagnitudeInf;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class DBUtil {
	static Logger logger = Logger.getLogger(DBUtil.class);

	private DBUtil() {
	}

	public static EventInfoReference writeRtsOrigin(SeedVolumeService seedVolumeService, RtsOrigin org1, boolean onlyOneCatalog) {
		RtsPhase[] phases = new RtsPhase[org1.arr.size()];
		org1.arr.toArray(phases);
		Date detectedTime = new Date(org1.detectedTime.getTime());
		SourceParam src = toSourceParam(seedVolumeService,org1, phases.length);
		String event_id = org1.eventId;
		// An origin with no phases returns null, and nothing is stored.
		if (org1.arr.size() == 0)
			return null;
		// The window starts 90 s before the first phase in list order, but never later than the
		// origin time. A first phase 60 s after the origin gives a start 30 s before the origin. A
		// first phase 100 s after the origin would give a start 10 s after it, so the origin time
		// is used instead.
		long st = org1.arr.get(0).getPhaseTime().getTime() - 90 * 1000L;
		if (st > org1.originTime.getTime())
			st = org1.originTime.getTime();
		Date evt_beg = new Date(st);
		RtsPhase last = phases[phases.length - 1];
		// Dividing by 111.19 km per degree turns the last phase's distance into degrees. AutoMag
		// uses that and the median magnitude to give a window length in minutes; a result of 5
		// adds 300000 ms.
		double delta = last.getDistance() / 111.19;
		double mag = org1.m_med;
		Date evt_end = new Date(evt_beg.getTime() + (long) (AutoMag.getDelayTime(delta, mag) * 60 * 1000));
		long now = System.currentTimeMillis();
		EventInfo info = seedVolumeService.findEventInfo(event_id);
		logger.info("findEventInfo: " + (System.currentTimeMillis() - now));
		// A new event is stored with its window, then read back so the later steps work on the
		// stored record.
		if (info == null) {
			now = System.currentTimeMillis();
			seedVolumeService.updateRtsEventInfo(event_id, evt_beg, evt_end);
			logger.info("updateRtsEventInfo: " + (System.currentTimeMillis() - now));
			now = System.currentTimeMillis();
			info = seedVolumeService.findEventInfo(event_id);
			logger.info("findEventInfo: " + (System.currentTimeMillis() - now));
		} else {
			// With onlyOneCatalog, every existing catalog is deleted and the event is reread, so
			// the new catalog becomes its only one.
			if (onlyOneCatalog) {
				now = System.currentTimeMillis();
				for (Catalog c : info.getCatalogs())
					seedVolumeService.deleteCatalog(info.getEventId(),c.getId());
				info = seedVolumeService.findEventInfo(event_id);
				logger.info("delete catalog: " + (System.currentTimeMillis() - now));
			}
			info.setStartTime(evt_beg);
			info.setEndTime(evt_end);
		}
		now = System.currentTimeMillis();
		String agency = seedVolumeService.findNetworkInfoSelf().getId();
		CatalogA catalog = new CatalogA();
		EventInfoUtils.buildCatalog(catalog, event_id, src, phases, agency, seedVolumeService);
		// Each phase gets an automatic P pick with fixed filter and picker labels; the id comes
		// from Pick.buildId once the other fields are set.
		for (Phase ph : catalog.getPhases()) {
			Pick pck = new Pick();
			pck.setChannelLocator(ph.getChannelLocator());
			pck.setCreateTime(new Date());
			pck.setCreateTimeFrac(0);
			pck.setFilterId("Butterworth bandpass 0.7Hz~2Hz, 4");
			pck.setPhaseHintCode("P");
			pck.setPickerId("STA/LTA");
			pck.setFullPickTime(ph.getFullPhaseTime());
			pck.setStatus("automatic");
			pck.setId(Pick.buildId(pck));
			ph.setPick(pck);
		}
		// The catalog points to the event and the event's list holds the catalog; updateEventInfo
		// then saves them together.
		catalog.setEventInfo(info);
		info.getCatalogs().add(catalog);
		info.setCreateTime(detectedTime);
		info.setCreateTimeFrac(0);
		info.setAgency(agency);
		logger.info("buildCatalog: " + (System.currentTimeMillis() - now));
		
		now = System.currentTimeMillis();
		seedVolumeService.updateEventInfo(info);
		logger.info("updateEventInfo: " + (System.currentTimeMillis() - now));

		EventInfoReference eir = new EventInfoReference();
		eir.eventId = event_id;
		return eir;
	}

	/**
	 * The network code is set only when a service is passed in.
	 */
	public static SourceParam toSourceParam(SeedVolumeService seedVolumeService,RtsOrigin org, int phaNum) {
		SourceParam src = new SourceParam();
		if(seedVolumeService!=null) {
			NetworkInfo ni=seedVolumeService.findNetworkInfoSelf();
			src.setNetCode(ni.getId());
		}
		src.setLat(org.lat);
		src.setLon(org.lon);
		src.setDepth(org.depth);
		src.setOriginTime(org.originTime);
		src.setOriginTimeError(org.time_err);
		src.setBReport(false);
		src.setGapAzi(org.max_azimuth_gap);
		src.setRms(org.rms_res);
		src.setMl(org.ml_avg);
		src.setMb(org.mb_avg);
		src.setMwp(org.mwp_tsuboi_avg);
		src.setMB(org.mB_avg);
		src.setMw(Magnitude.compute_Mw_from_mB(org.mB_avg));

		int n_mb = org.mb_nst;
		int n_ml = org.ml_nst;
		int n_mB = org.mB_nst;
		int n_mwp_ts = org.mwp_tsuboi_nst;
		double nan=Double.NaN;
		
		MagnitudeInf mi=MagnitudeFactory.newMagnitude();
		// The preferred value is computed from ML alone, with NaN for the other inputs. It reads
		// src.depth, which setDepth filled above.
		MagnitudeInf.Mag mag=mi.getPreferredMag(org.ml_avg, nan, nan, nan, nan, nan, src.depth);
		
		// The first matching branch wins. For example, with mwp_tsuboi_nst 3, ml_nst 8, mB_nst 12
		// and mB_avg 5.0, the Mwp test fails and the Mw branch applies, converting each station's
		// mB to Mw. When no branch matches, M is -99999 labelled ML.
		if (org.md5hash.equals("EEW")) {
			src.setM(mag.value);
			src.setMSource(mag.type);
		} else if (n_mwp_ts > n_ml) {
			src.setM(org.mwp_tsuboi_avg);
			src.setMSource("Mwp");
		} else if (n_mB >= 10 && org.mB_avg > 4.5) {
			src.setM(src.getMw());
			src.setMSource("Mw");
			Hashtable<String, Double> mag_mB=org.mag_mB;
			src.mag_mw=new Hashtable<String,Double>();
			for (String sta:mag_mB.keySet()) {
				src.mag_mw.put(sta, Magnitude.compute_Mw_from_mB(mag_mB.get(sta)));
			}
		} else if (n_ml > 15 && org.ml_avg > 3 && org.ml_avg < 6.5 && org.depth < 70) {
			src.setM(mag.value);
			src.setMSource(mag.type);
		} else if (n_mB > 10 && org.mB_avg > 3) {
			src.setM(org.mB_avg);
			src.setMSource("mBB");	
		}else if (n_mb>2*n_ml && org.mb_avg > 0) {
			src.setM(org.mb_avg);
			src.setMSource("mb");			
		} else if (n_ml >= n_mb && org.ml_avg > 0 && org.depth<70) {
			src.setM(mag.value);
			src.setMSource(mag.type);
		} else if (org.ml_avg>0 && n_ml>5 && org.depth<70) {
			src.setM(mag.value);
			src.setMSource(mag.type);
		} else if (org.mb_avg > 0) {
			src.setM(org.mb_avg);
			src.setMSource("mb");
		} else {
			src.setM(-99999);
			src.setMSource("ML");
		}
		src.setEventId(org.eventId);
		src.setCataId(org.eventId);
		if (org.md5hash.equals("EEW"))
			src.operator = "EEW";
		else
			src.operator = "autoloc";
		src.saveTime = new Date();
		src.locStn = phaNum;
		src.setLocPha(phaNum);
		src.erz = org.dep_err;
		// The horizontal error is the larger of the longitude and latitude errors.
		src.erh = Math.max(org.lon_err, org.lat_err);
		src.eqType = "earthquake";
		src.epicId = "00";
		src.sourceId = "00";
		src.setFeNum(org.feNum);
		src.setFeRegion(org.location);
		src.setLocation(org.location);
		src.mag_mb=org.mag_mb;
		src.amp_mb=org.amp_mb;
		src.per_mb=org.per_mb;
		src.mag_mB=org.mag_mB;
		src.mag_ml=org.mag_ml;
		src.amp_ml=org.amp_ml;
		src.mag_mwp_tsuboi=org.mag_mwp_tsuboi;
		src.amp_mwp_tsuboi=org.amp_mwp_tsuboi;
		
		return src;
	}
}
