/*
 * Keeps the recent earthquake catalogs and measures station magnitudes for each of them as
 * waveform records arrive. feed(CatalogReference) loads a catalog, keeps its previous magnitudes
 * where still valid, and stores it by event id. feed(MiniSeedRecord) runs every configured
 * detector against every stored catalog, persists whatever they return, and announces each new
 * amplitude through the handler. Both feeds are synchronized on this object, so catalog updates
 * and record processing never interleave over the shared map or the static EvtData.source.
 */
package cn.org.ralrivel.rts.amplitude;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.StationMagnitude;
import cn.org.ralrivel.jopens.message.AmplitudeReference;
import cn.org.ralrivel.jopens.message.CatalogReference;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.rts.RingBuffer;
import cn.org.ralrivel.seis.EventInfoUtils;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.sss.port.SSSPort;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class AmplitudeProcessor {

	static Logger logger = Logger.getLogger(AmplitudeProcessor.class);

	/**
	 * Catalogs seen so far, keyed by event id; each incoming record is tested against every entry.
	 */
	private Hashtable<String, Catalog> origin_ids = new Hashtable<String, Catalog>();

	/**
	 * Entries whose save time is older than this many milliseconds are removed by truncate.
	 */
	private long maxAge = 3600000;// 1h

	private RingBuffer ringBuf;

	private SeedVolumeService seedVolumeService;

	private AmplitudeMbDetector amplitudeMbDetector;

	private AmplitudeMBBDetector amplitudeMBBDetector;

	private AmplitudeMLDetector amplitudeMLDetector;

	private AmplitudeMsDetector amplitudeMsDetector;

	private AmplitudeMBcDetector amplitudeMBcDetector;

	private AmplitudeMwTsuboiDetector amplitudeMwTsuboiDetector;

	private AmplitudeHandler amplitudeHandler;

	/**
	 * Expired ids are collected first and removed after the loop, because removing from the
	 * Hashtable while iterating its keys would break the iterator.
	 */
	private void truncate() {
		long now = System.currentTimeMillis();
		List<String> todelete = new LinkedList<String>();
		for (String id : origin_ids.keySet()) {
			Catalog org = origin_ids.get(id);
			if (now - org.getSaveTime().getTime() > maxAge) {
				todelete.add(org.getEventInfo().getEventId());
			}
		}
		for (String k : todelete) {
			origin_ids.remove(k);
		}
		logger.info("origin_ids.size=" + origin_ids.size());
	}

	/**
	 * For an event already held, this carries over station magnitudes from the previous catalog,
	 * persists them against the new catalog, and re-sends the reference. In every case it then
	 * stores the new catalog and prunes old entries.
	 */
	public synchronized void feed(CatalogReference cr) {
		Catalog catalog = cr.findCatalog(seedVolumeService);
		Catalog _orig = origin_ids.get(cr.eventId);
		if (_orig != null) {
			// 该事件已处理过，只更新 stamag
			List<StationMagnitude> sms = new LinkedList<StationMagnitude>();
			for (StationMagnitude sm : _orig.getStationMagnitudes()) {
				// Phases are looked up by the magnitude's pick id in both the new and the old
				// catalog; if either is missing, the magnitude is dropped.
				String pckId = sm.getStationAmplitude().getPick().getId();
				Phase p = catalog.findPhaseByName(pckId);
				Phase _p = _orig.findPhaseByName(pckId);
				if (p == null || _p == null) {
					continue;
				}
				// The magnitude is kept only if the epicentral distance moved by less than 50 km;
				// for example, 812 km becoming 840 km keeps it.
				if (Math.abs(p.getDistance() - _p.getDistance()) < 50) {//震中距差 50km
					sm.setCatalog(catalog);
					catalog.getStationMagnitudes().add(sm);
					sms.add(sm);
				}
			}
			seedVolumeService.updateCatalog(catalog.getId(), sms);
			amplitudeHandler.sendCatalogReference(0, cr);
			sms.clear();
		}

		// The new catalog replaces the old entry, so later records are measured against the latest
		// solution.
		origin_ids.put(cr.eventId, catalog);

		truncate();
	}

	/**
	 * Each stored catalog is handled in turn, with detectors run in a fixed order: ML, mb, MBB,
	 * MBc, MwTsuboi, Ms. Detectors that are unset are skipped.
	 */
	public synchronized void feed(MiniSeedRecord m) {
		List<StationMagnitude> sms = new LinkedList<StationMagnitude>();
		for (Catalog c : origin_ids.values()) {
			sms.clear();
			StationMagnitude sm = null;
			// EvtData.source is static and is overwritten for each catalog, so it must be set
			// before that catalog's detectors run.
			EventInfoUtils.catalog2SourceParam(EvtData.source, c);
			if (amplitudeMLDetector != null) {
				sm = amplitudeMLDetector.feed(ringBuf, c, m);
				if (sm != null) {
					sms.add(sm);
				}
			}
			if (amplitudeMbDetector != null) {
				sm = amplitudeMbDetector.feed(ringBuf, c, m);
				if (sm != null) {
					sms.add(sm);
				}
			}
			if (amplitudeMBBDetector != null) {
				sm = amplitudeMBBDetector.feed(ringBuf, c, m);
				if (sm != null) {
					sms.add(sm);
				}
			}
			if (amplitudeMBcDetector != null) {
				sm = amplitudeMBcDetector.feed(ringBuf, c, m);
				if (sm != null) {
					sms.add(sm);
				}
			}
			if (amplitudeMwTsuboiDetector != null) {
				sm= amplitudeMwTsuboiDetector.feed(ringBuf, c, m);
				if (sm != null) {
					sms.add(sm);
				}
			}
			if (amplitudeMsDetector != null) {
				sm = amplitudeMsDetector.feed(ringBuf, c, m);
				if (sm != null) {
					sms.add(sm);
				}
			}
			// This is called even when no detector produced anything, in which case the list is
			// empty.
			seedVolumeService.updateCatalog(c.getId(), sms);
			for (StationMagnitude _sm : sms) {
				// One message is sent per new magnitude, carrying its amplitude id, catalog id and
				// pick id.
				AmplitudeReference ar = new AmplitudeReference();
				ar.amplitudeId = _sm.getStationAmplitude().getId();
				ar.catalogId = c.getId();
				ar.pickId = _sm.getStationAmplitude().getPick().getId(); 
				amplitudeHandler.sendStationAmplitude(0, ar);
			}
		}
	}

	void det_amp_mtc(String key){

	}

	void det_amp_mpd(String key){

	}

	public RingBuffer getRingBuf() {
		return ringBuf;
	}

	public void setRingBuf(RingBuffer ringBuf) {
		this.ringBuf = ringBuf;
	}

	public void setAmplitudeMbDetector(AmplitudeMbDetector amplitudeMbDetector) {
		this.amplitudeMbDetector = amplitudeMbDetector;
	}

	/**
	 * This setter fills amplitudeMBBDetector, so configuration must use the name
	 * setAmplitudeMBDetector to wire that detector.
	 */
	public void setAmplitudeMBDetector(AmplitudeMBBDetector amplitudeMBBDetector) {
		this.amplitudeMBBDetector = amplitudeMBBDetector;
	}

	public void setAmplitudeMLDetector(AmplitudeMLDetector amplitudeMLDetector) {
		this.amplitudeMLDetector = amplitudeMLDetector;
	}

	public void setAmplitudeMsDetector(AmplitudeMsDetector amplitudeMsDetector) {
		this.amplitudeMsDetector = amplitudeMsDetector;
	}

	public void setAmplitudeMBcDetector(AmplitudeMBcDetector amplitudeMBcDetector) {
		this.amplitudeMBcDetector = amplitudeMBcDetector;
	}

	public void setAmplitudeMwTsuboiDetector(AmplitudeMwTsuboiDetector amplitudeMwTsuboiDetector) {
		this.amplitudeMwTsuboiDetector = amplitudeMwTsuboiDetector;
	}

	public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
		this.seedVolumeService = seedVolumeService;
	}

	public void setAmplitudeHandler(AmplitudeHandler amplitudeHandler) {
		this.amplitudeHandler = amplitudeHandler;
	}

	/** Each record of the stream is fed here, after the ring buffer registered on the port has it. */
	public void setSssPort(SSSPort sssPort) {
		// Records that MiniSeedRecord.build cannot convert come back null and are skipped.
		sssPort.addMiniSeedPortEventListener(e -> {
			MiniSeedRecord m = MiniSeedRecord.build(e.getGenericMiniSeedRecord());
			if (m != null)
				feed(m);
		});
	}
	
}
