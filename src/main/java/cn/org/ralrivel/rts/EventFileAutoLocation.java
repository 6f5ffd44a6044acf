/*
 * Runs automatic location offline over the phases of one event file. init turns on the event's
 * picker, builds stations, a LocSAT wrapper with tables under JOPENS_HOME and beams from
 * cfg/beams.txt, and sets AutoLocation to non-real-time, delayed-result mode. run then calls init,
 * feeds every first-arrival P-type pick in sorted order through PickFilter and
 * AutoLocation.loopPick, and collects the returned and still-delayed origins by id. The origin
 * with the most arrivals prunes the event's "P" phases and becomes EvtData.source. Every other
 * origin that passes isGood is written to its own file under pha.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.Phase;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.util.PropsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EventFileAutoLocation implements Runnable {

	static Logger logger = Logger.getLogger(EventFileAutoLocation.class);

	private EvtData evt;
	private AutoLocation autoLocation;
	private PickFilter pickFilter = null;

	public EventFileAutoLocation(EvtData evt) {
		super();
		this.evt = evt;
	}

	/**
	 * Must run before feed, since feed uses pickFilter and autoLocation, both created here.
	 */
	public void init() {

		evt.autoPicker(true);

		pickFilter = new PickFilter();
		pickFilter.setPickTolerance(1.5);

		Hashtable<String, AutoLocStation> stations;

		stations = AutoLocClass.buildStations(evt);

		LocSATWrapper locsat = new LocSATWrapper();

		// Resolves to <JOPENS_HOME>/lib/locsat/tables/tab.
		String prefix = new File(PropsUtil.JOPENS_HOME, 
				"lib/locsat/tables/tab").getAbsolutePath();
		locsat.setTablePrefix(prefix);
		locsat.setVerbose(false);

		autoLocation = new AutoLocation();

		// Delayed results are not all returned by loopPick, so run collects the remainder with
		// getLeftDelayOrigin after the last pick.
		autoLocation.setRealTime(false);
		autoLocation.setDelayResult(true);
		autoLocation.setUseThreadCallLocSAT(false);
		autoLocation.setUseThreadCallBeam(false);

		// 设置台站所使用的locsat对象。
		autoLocation.setLocsat(locsat);

		// 设置台站信息。
		autoLocation.setStnList(stations, null);

		// The same station table goes to both AutoLocation and its LocSAT wrapper.
		autoLocation.getLocsat().setStations(stations);

		List<LocationBeam> buildBeams;
		try {
			// cfg/beams.txt is relative to the working directory; if reading it fails, the warning
			// is logged and location goes on without a beam list.
			buildBeams = LocationBeam.buildBeams(stations, new File("cfg", "beams.txt"));
			autoLocation.setBeamList(buildBeams, null);
		}
		catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
	}

	public List<RtsOrigin> feed(Phase ph) {
		return feed(toRtsPick(ph));
	}

	/**
	 * Returns null when PickFilter rejects the pick, so callers must check for null before
	 * iterating.
	 */
	public List<RtsOrigin> feed(RtsPick pck) {

		boolean bpass = pickFilter.filter(pck);
		if (bpass == false) {
			return null;
		}

		int nleft = 0;
		return autoLocation.loopPick(pck, nleft);
	}

	@Override
	public void run() {

		init();

		Vector<Phase> allPh = new Vector<Phase>(64);
		for (int chn = 0; chn < evt.getTCN(); chn++) {
			Vector<Phase> vec = evt.getPhases(chn);

			Collections.sort(vec);

			for (Phase ph : vec) {
				// Keeps phases of type 0, not marked with process type 'T', whose name starts with
				// "P", so "Pn" and "Pg" are fed as well as "P".
				if (ph.getPhaType() == 0 && ph.getProcessType() != 'T'
						&& ph.getPhaseName().startsWith("P")
				) {
					allPh.add(ph);
				}
			}
		}

		// Keyed by origin id, so a later result for the same origin replaces the earlier one.
		Hashtable<String, RtsOrigin> tbl = new Hashtable<String, RtsOrigin>(4);

		List<RtsOrigin> last;

		Collections.sort(allPh);

		for (Phase ph : allPh) {
			List<RtsOrigin> lst = feed(ph);
			if (lst == null) {
				continue;
			}
			for (RtsOrigin o : lst) {
				tbl.put(o.getId(), o);
			}
		}
		
		last = autoLocation.getLeftDelayOrigin();
		for (RtsOrigin o : last) {
			tbl.put(o.getId(), o);
		}
		
		// Strictly greater wins, so on a tie the first origin met in Hashtable order is kept; if
		// no origin has arrivals, nothing is saved.
		RtsOrigin goodOrg = null;
		int arrSize = 0;
		for(RtsOrigin org: tbl.values()) {
			if(org.arr.size()>arrSize){
				goodOrg = org;
				arrSize = org.arr.size();
			}
		}
		if(goodOrg==null)
			return;
		
		logger.info("Total phase: "+arrSize);
		
		// Only phases named exactly "P" are checked: each is kept only if goodOrg has an arrival
		// with the same network, station and millisecond time; other names stay untouched.
		for (int chn = 0; chn < evt.getTCN(); chn++) {
			String phName = "P";
			
			Iterator<Phase> it = evt.getPhases(chn).iterator();
			Phase ph = null;
			while(it.hasNext()){
				ph = it.next();
				
				if (!ph.getPhaseName().equals(phName))
					continue;
				
				boolean found = false;
				for(RtsPhase arr: goodOrg.arr){
					if (ph.getNetCode().equals(arr.getNetCode())
							&&ph.getStationCode().equals(arr.getStationCode())
							&&ph.getPhaseTime().getTime()==arr.getPhaseTime().getTime()
							)
					{
						found = true;
						break;
					}
				}
				if(!found){
					it.remove();
					logger.info("Remove phase: "+ph);
				}
			}
		}
		
		// EvtData.source is static, so this result is seen through every EvtData.
		EvtData.source = DBUtil.toSourceParam(null, goodOrg, arrSize);
		
		evt.prepareTheoreticPhases("IASPEI91", new String[] {"P", "S", "Pn", "Sn", "Pg", "Sg", "p", "s"}, true);

		Hashtable<String, List<Vector<Phase>>> vecPhaTbl = new Hashtable<String, List<Vector<Phase>>>(tbl.size());

		for(RtsOrigin org: tbl.values()) {

			List<Vector<Phase>> phaVerList = new ArrayList<Vector<Phase>>(evt.getTCN());
			vecPhaTbl.put(org.getId(), phaVerList);
			for (int chn = 0; chn < evt.getTCN(); chn++) {
				phaVerList.add(new Vector<Phase>(4));
			}
		}
		
		// Arrival k of an origin goes into vector k by position, not by its channel, so an origin
		// must not have more arrivals than getTCN(), or get throws IndexOutOfBoundsException.
		for(RtsOrigin org: tbl.values()) {
			
			int chn = 0;
			for(RtsPhase arr:org.arr) {
				vecPhaTbl.get(org.getId()).get(chn++).add( arr);
			}
		}
		
		saveToPhaFile(goodOrg, tbl, vecPhaTbl);
	}

	/**
	 * Writes to the pha directory under the working directory, creating it if absent. The best
	 * origin is skipped because it went to EvtData.source, and so are origins failing isGood(null,
	 * false). Each file holds the non-empty phase vectors in channel order followed by a
	 * SourceParam when one is produced. A failure on one file is logged and the loop moves on.
	 */
	private void saveToPhaFile(RtsOrigin goodOrg, 
			Hashtable<String, RtsOrigin> orgTbl,
			Hashtable<String, List<Vector<Phase>>> vecPhaTbl) {

		File aFile;
		aFile = new File("pha");
		if (!aFile.exists()) {
			aFile.mkdir();
		}


		Enumeration<String> enumKey = vecPhaTbl.keys();
		while (enumKey.hasMoreElements()) {
			String orgId = enumKey.nextElement();
			RtsOrigin org = orgTbl.get(orgId);
			
			if(orgId.equals(goodOrg.id))
				continue;
			if(!org.isGood(null, false))
				continue;

			File phaseFileName = new File("pha", orgId+".pha");
			try (FileOutputStream fos = new FileOutputStream(phaseFileName);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {

				for (int chn = 0; chn < evt.getTCN(); chn++) {
					Vector<Phase> verPha = vecPhaTbl.get(orgId).get(chn);
					if (verPha.isEmpty())
						continue;
					oos.writeObject(verPha);
				}

				SourceParam source = DBUtil.toSourceParam(null, org, org.arr.size());
				if (source != null)
					oos.writeObject(source);

				oos.flush();
				oos.close();
				fos.close();
				logger.info("saved file:" + phaseFileName);
			}
			catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Builds a pick whose id is the onset formatted as "yyyy-mm-dd HH:MM:SS.mmm" plus the dotted
	 * channel locator. The frequency band is fixed at "0.7~6.0", the timestamp is the current time
	 * in seconds, the mb amplitude and period are fixed at 1.0, and the phase SNR serves as both
	 * snr and maximum amplitude.
	 */
	private RtsPick toRtsPick(Phase ph) {
		RtsPick pck = new RtsPick();
		long ms = ph.getPhaseTime().getTime();
		pck.setChannelLocator(new ChannelLocator(ph.getNetCode(),
				ph.getStationCode(), ph.getLocId(), ph.getChanCode()));
		String id = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$s",
				new Date(ms), pck.getChannelLocator().toDotString());
		pck.id = id;
		pck.on = ms;
		pck.freqBand = "0.7~6.0";
		pck.timestamp = System.currentTimeMillis() / 1000.0;
		pck.snr = ph.getSnr();

		pck.amp_mb = 1.0;
		pck.time_mb = ms;
		pck.peri_mb = 1.0;

		pck.amp_max = ph.getSnr();
		pck.time_max = ms;

		return pck;
	}
}
