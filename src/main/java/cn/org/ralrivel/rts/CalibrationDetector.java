/*
 * Tracks calibration signals flagged in incoming seismic data and stores each station's
 * calibration interval through the service. miniSeedEvent and addDataFrameHandler both feed a per
 * net/station/location state kept in a static table. A nonzero calibration flag opens or extends
 * an interval, and a zero flag closes it and writes a CaliInfo record. addDataFrameHandler also
 * keeps, per net/station, the newest frame time and a short frame queue, which caliSignalHandler
 * uses to open and close a network-wide calibration event with median times. init must run before
 * frames arrive so that every station has its buffer entry.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.DateToString;
import cn.org.ralrivel.jopens.entity.CaliInfo;
import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.rts.event.WaveFormEvent;
import cn.org.ralrivel.rts.event.WaveFormEventListener;
import cn.org.ralrivel.seis.EventInfoUtils;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.sss.port.DataFrame;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEventListener;
import cn.org.ralrivel.util.FixQueue;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class CalibrationDetector implements WaveFormEventListener,
		MiniSeedPortEventListener {
	static Logger logger = Logger.getLogger(CalibrationDetector.class);
	private SeedVolumeService seedVolumeService;
	private SeedVolume seedVolume;

	/**
	 * A station counts toward getCaliEndTime only when its queue holds more than this many frames.
	 */
	private int NOISE_LEN = 1; 
	/**
	 * addDataFrameHandler trims each station queue back to this many frames after every add.
	 */
	private int BUF_LEN = 4; 
	private int MAX_BUF_LEN = 8; 

	/**
	 * Set when a network-wide event begins: the formatted begin time followed by ".00-Cali".
	 */
	private String event_id = "";

	/**
	 * Milliseconds, taken as medians of station frame times.
	 */
	private long eventBegTime;
	private long eventEndTime;
	boolean bCaliEventTrig = false;

	/**
	 * Static, so shared by every instance; keyed "net/station" and filled by init.
	 */
	private static Hashtable<String, Element> tbl = new Hashtable<String, Element>(10);
	/**
	 * Static; keyed "net/station/location", with entries created on the first record or frame for
	 * that key.
	 */
	private static Hashtable<String, CaliStatus> tblCaliStatus=new Hashtable<String, CaliStatus>(256);

	/**
	 * AutoPickClass registers this detector on the stream port only when this is true.
	 */
	private boolean enable = true;

	/**
	 * Calling it again replaces every Element, dropping buffered frames and times.
	 */
	public void init() {
		String net_sta[] = seedVolume.getAllNetStation();
		for (int i = 0; i < net_sta.length; i++) {
			tbl.put(net_sta[i], new Element());
		}

	}

	private void updateDB(boolean bNew) {
		seedVolumeService.updateRtsEventInfo(event_id, new Date(eventBegTime),
				new Date(eventEndTime));
	}
	
	/**
	 * Service exceptions reach the caller; both callers log them and carry on.
	 */
	private void writeCaliInfo(CaliStatus cs) {
		
		CaliInfo caliInfo = new CaliInfo();
		caliInfo.setNetCode(cs.netCode);
		caliInfo.setStaCode(cs.staCode);
		caliInfo.setLocId(cs.locId);
		caliInfo.setCaliType(cs.caliType);
		caliInfo.setStartTime(cs.startTime);
		caliInfo.setStartTimeFrac(cs.startTimeFrac);
		caliInfo.setEndTime(cs.endTime);
		caliInfo.setEndTimeFrac(cs.endTimeFrac);		
		
		seedVolumeService.writeCaliInfo(caliInfo);
	}
	
	/**
	 * Flag 0 closes an open interval. A nonzero flag opens one (1 Pulse, 2 Sine, anything else
	 * UNKNOWN) or, if one is already open, moves its end time forward. Only Z channels count.
	 */
	private void caliSignalHandler1(MiniSeedRecord m){
		if (!m.getChannel().endsWith("Z"))
			return;
		
		String key = m.getNetwork() + "/" + m.getStation() + "/" + m.getLocID();
		CaliStatus cs = tblCaliStatus.get(key);
		if (cs == null) {
			cs = new CaliStatus();
			cs.netCode = m.getNetwork();
			cs.staCode = m.getStation();
			cs.locId = m.getLocID();
			tblCaliStatus.put(key, cs);
		}
		
		if (m.getCaliFlag() == 0) {
			if (cs.status == CaliStatus.TRIGING) {
				logger.info("Station " + key + " calibration end");
				
				// getEndTime is in seconds, so 100.25 becomes 100250 ms; the milliseconds already
				// sit in the Date, so the fraction is 0.
				cs.endTime = new Date((long) (m.getEndTime() * 1000));
				cs.endTimeFrac = 0;
				
				logger.info("write CaliInfo into DB: " + key);
				try {
					writeCaliInfo(cs);
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
				
				// The reset happens even when the write failed, so a failed interval is not
				// written again.
				cs.status = CaliStatus.NOT_TRIG;
			}
		} else {
			if (cs.status != CaliStatus.TRIGING) {
				cs.status = CaliStatus.TRIGING;
				if (m.getCaliFlag() == 1) {
					cs.caliType = "Pulse";
				}else if (m.getCaliFlag() == 2) {
					cs.caliType = "Sine";
				}else {
					cs.caliType = "UNKNOWN";
				}
				cs.startTime = new Date((long) (m.getEndTime() * 1000));
				cs.startTimeFrac = 0;
				logger.info("Station " + key + " calibration start, type " + cs.caliType);
	
			}else{
				cs.endTime = new Date((long) (m.getEndTime() * 1000));
				cs.endTimeFrac = 0;
			}
		}
	}

	/**
	 * @see cn.org.ralrivel.sss.port.event.MiniSeedPortEventListener#miniSeedEvent(cn.org.ralrivel.sss.port.event.MiniSeedPortEvent)
	 */
	public synchronized void miniSeedEvent(MiniSeedPortEvent e) {
		// Records that build to null are dropped.
		MiniSeedRecord m = MiniSeedRecord.build(e.getGenericMiniSeedRecord());
		if(m==null)return;
		if (!m.getChannel().endsWith("Z"))
			return;
		caliSignalHandler1(m);
	}

	/**
	 * @see cn.org.ralrivel.rts.event.WaveFormEventListener#addDataFrameHandler(cn.org.ralrivel.rts.event.WaveFormEvent)
	 */
	public synchronized void addDataFrameHandler(WaveFormEvent e) {
		// Only the first frame of the array supplies the station key, the time and the flag.
		DataFrame df[] = e.getDtaFrame();
		Element elmnt = tbl.get(df[0].getChannelLocator().getNetCode() + "/"
				+ df[0].getChannelLocator().getStationCode());
		elmnt.ms_newest = df[0].time * 1000L;
		elmnt.queue.addBack(df);
		// With BUF_LEN 4, a fifth frame makes the size 5 and the oldest is dropped, leaving 4.
		if (elmnt.queue.getSize() > BUF_LEN) {
			elmnt.queue.popFront();
		}
		caliSignalHandler1(e);
	}
	
	/**
	 * Runs the same state machine as the record handler, but the Date holds whole seconds and the
	 * fraction fields carry the sub-second part taken from ns.
	 */
	private void caliSignalHandler1(WaveFormEvent e) {
		DataFrame dfs[] = e.getDtaFrame();
		
		if (!dfs[0].getChannelLocator().getChanCode().endsWith("Z"))
			return;
		
		String key = dfs[0].getChannelLocator().getNetCode() + "/"
		+ dfs[0].getChannelLocator().getStationCode() + "/"
		+ dfs[0].getChannelLocator().getLocID();
		CaliStatus cs = tblCaliStatus.get(key);
		if (cs == null) {
			cs = new CaliStatus();
			cs.netCode = dfs[0].getChannelLocator().getNetCode();
			cs.staCode = dfs[0].getChannelLocator().getStationCode();
			cs.locId = dfs[0].getChannelLocator().getLocID();
			tblCaliStatus.put(key, cs);
		}
		
		if (dfs[0].flag == 0) {
			if (cs.status == CaliStatus.TRIGING) {
				logger.info("Station " + key + " calibration end");
					
				cs.endTime = new Date(dfs[0].time * 1000L);
				// ns becomes units of 100 µs: ns 123456789 -> 1234.
				cs.endTimeFrac = dfs[0].ns / 100000;
				
				logger.info("write CaliInfo into DB: " + key);
				try {
					writeCaliInfo(cs);
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
				
				cs.status = CaliStatus.NOT_TRIG;
			}
		} else {
			if (cs.status != CaliStatus.TRIGING) {
				cs.status = CaliStatus.TRIGING;
					
					if (dfs[0].flag == 1) {
						cs.caliType = "Pulse";
					}else if (dfs[0].flag == 2) {
						cs.caliType = "Sine";
					}else {
						cs.caliType = "UNKNOWN";
					}
					
					cs.startTime = new Date(dfs[0].time * 1000L);
					cs.startTimeFrac = dfs[0].ns / 100000;
					logger.info("Station " + key + " calibration start, type " + cs.caliType);
	
			}else{
				cs.endTime = new Date(dfs[0].time * 1000L);
				cs.endTimeFrac = dfs[0].ns / 100000;
			}
		}
	}

	/**
	 * Opens a network-wide event on the first nonzero flag seen while none is open, records this
	 * station's flag, and closes the event once no station in the volume has a nonzero flag.
	 */
	void caliSignalHandler(WaveFormEvent e) {
		DataFrame dfs[] = e.getDtaFrame();
		if (!bCaliEventTrig && dfs[0].flag != 0) {
			logger.info(dfs[0]);
			bCaliEventTrig = true;
			// The begin time is the median newest frame time over stations that have received
			// frames.
			eventBegTime = getCaliTriggerTime();

			event_id = DateToString.getFullTime(new Date(eventBegTime)) + ".00"
					+ "-Cali";

			logger.info(new Date(eventBegTime)
					+ " (DataFrame Time):\t"
					+ event_id
					+ ":\tCalibration Signal Trigger.. - "
					+ dfs[0].getChannelLocator());

			updateDB(true);

		}

		Element elmnt = tbl.get(dfs[0].getChannelLocator().getNetCode() + "/"
				+ dfs[0].getChannelLocator().getStationCode());

		elmnt.bCaliTrig = dfs[0].flag != 0;

		if (bCaliEventTrig) {
			String stns[] = seedVolume.getAllNetStation();
			int caliStnCount = 0;
			// Counts stations whose last frame carried a nonzero flag; any one of them keeps the
			// event open.
			for (int s = 0; s < stns.length; s++) {
				elmnt = tbl.get(stns[s]);
				if (elmnt.bCaliTrig)
					caliStnCount++;
			}

			if (caliStnCount == 0) {
				bCaliEventTrig = false;
				eventEndTime = getCaliEndTime();

				logger.info(new Date(eventEndTime) + "( DataFrame Time):\t"
						+ event_id + ":\tCalibration Signal Trigger END");

				updateDB(false);

				SourceParam src = new SourceParam();
				src.setEventId(event_id);
				src.setCataId(event_id);

				src.operator = "CALI";
				src.saveTime = new Date();
				// The error and rms fields are set to -99999 rather than computed, and the
				// operator is CALI.
				src.erz = -99999;
				src.erh = -99999;
				src.rms = -99999;

				// The catalog is attached only when event info for this id already exists.
				EventInfo info = seedVolumeService.findEventInfo(event_id);
				if (info != null) {
					CatalogA catalog = new CatalogA();
					EventInfoUtils.sourceParam2Catalog(src, catalog, seedVolumeService);
					List<Catalog> list = new LinkedList<Catalog>();
					list.add(catalog);
					info.setCatalogs(list);
					seedVolumeService.updateEventInfo(info);
				}
			}
		}

	}

	/**
	 * Returns element size/2 of the sorted list: 30 for 10, 20, 30, 40, and 20 for 10, 20, 30. If
	 * no station has a frame yet, the list is empty and get throws IndexOutOfBoundsException.
	 */
	private long getCaliTriggerTime() {
		ArrayList<Long> aList = new ArrayList<Long>();
		String stns[] = seedVolume.getAllNetStation();
		for (int s = 0; s < stns.length; s++) {
			Element elmnt = tbl.get(stns[s]);
			if (elmnt.ms_newest != -1)
				aList.add(new Long(elmnt.ms_newest));
		}
		Collections.sort(aList);
		return aList.get(aList.size() / 2);
	}

	/**
	 * Uses the same median rule, restricted to stations whose queue holds at least NOISE_LEN + 1
	 * frames; an empty list throws the same way.
	 */
	private long getCaliEndTime() {
		ArrayList<Long> aList = new ArrayList<Long>();
		String stns[] = seedVolume.getAllNetStation();
		for (int s = 0; s < stns.length; s++) {
			Element elmnt = tbl.get(stns[s]);
			if (elmnt.ms_newest != -1 && elmnt.queue.getSize() > NOISE_LEN)
				aList.add(new Long(elmnt.ms_newest));
		}
		Collections.sort(aList);
		return aList.get(aList.size() / 2);
	}

	/**
	 * @param enable The enable to set.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * @return Returns the enable.
	 */
	public boolean isEnable() {
		return enable;
	}

	/**
	 * A non-static inner class, so its constructor can read MAX_BUF_LEN as the queue capacity. An
	 * ms_newest of -1 means no frame has arrived yet.
	 */
	class Element {
		Element() {
			queue = new FixQueue<DataFrame[]>(MAX_BUF_LEN, "");
			bCaliTrig = false;
		}

		long ms_newest = -1;
		FixQueue<DataFrame[]> queue;

		boolean bCaliTrig;
	}
	
	/**
	 * A new status starts at 0, NOT_TRIG, as the int default.
	 */
	private static class CaliStatus{
		public static final int NOT_TRIG = 0;
		public static final int TRIGING = 1;
		public static final int TRIG_END = 2;
		
		int status;
		String netCode;
		String staCode;
		String locId;
		String caliType;
		Date startTime;
		int startTimeFrac;
		Date endTime;
		int endTimeFrac;
	}

	/**
	 * @param seedVolumeService the seedVolumeService to set
	 */
	public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
		this.seedVolumeService = seedVolumeService;
	}

	/**
	 * @param seedVolume the seedVolume to set
	 */
	public void setSeedVolume(SeedVolume seedVolume) {
		this.seedVolume = seedVolume;
	}

}
