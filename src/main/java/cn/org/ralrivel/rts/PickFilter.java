/*
 * Filters incoming picks, rejecting those whose channel code is outside an optional allow list and
 * those within a time tolerance of a recent pick from the same station. Station histories sit in a
 * list sorted by station then network, which is searched and extended with binary search. Each
 * history holds a fixed ring of its latest picks.
 */
package cn.org.ralrivel.rts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PickFilter {
	/**
	 * Ordered by station code, then network code, which are the only fields the search key sets.
	 */
	static class PKHISTORY implements Comparable<PKHISTORY>{
		String sta;
		String net;
		double tyoung;
		int npass;
		RtsPick[] pcks;
		@Override
		public int compareTo(PKHISTORY o) {
			int c = sta.compareTo(o.sta);
			if(c != 0) return c;
			return net.compareTo(o.net);
		}
	}
	
	static Logger logger = Logger.getLogger(PickFilter.class);
	private double pickTolerance = 3;
	private int pickHistory = 5;
	private String[] allowComp = null;
	
	private List<PKHISTORY> pkHist = new ArrayList<PKHISTORY>(128);
	
	public boolean filter(RtsPick pck) {
		double dt = 0;
		
		String chan = pck.getChannelLocator().getChanCode();
		
		if(allowComp != null) {
			int cidx = Arrays.binarySearch(allowComp, chan);
			if(cidx<0) {
				logger.info(String.format("The pick %s is not allow.", pck.id));
				return false;
			}
		}
		
		//search station history
		PKHISTORY key = new PKHISTORY();
		key.sta = pck.getChannelLocator().getStationCode();
		key.net = pck.getChannelLocator().getNetCode();
		int sidx = Collections.binarySearch(pkHist, key);
		
		//not found sta
		if(sidx < 0) {
			addPKHISTORY(sidx, pck);
			return true;
		}
		
		PKHISTORY foundSta = pkHist.get(sidx);
		
		// A pick whose id is already stored is accepted without being stored again. Otherwise an
		// onset within pickTolerance seconds of any stored onset rejects it: onsets of 10000 and
		// 12500 ms differ by 2.5 s, which is within the default 3.
		for(int i=0; i<foundSta.pcks.length; i++) {
			//search pick
			RtsPick _pck = foundSta.pcks[i];
			if(_pck == null)
				continue;
			if(_pck.id.equals(pck.id))
				return true; //already in list
			dt = Math.abs(pck.on - _pck.on) / 1000.0;
			if(dt <= pickTolerance)
				return false;
		}
		
		if(pck.on/1000.0 > foundSta.tyoung)
			foundSta.tyoung = pck.on/1000.0;
		
		// Overwrites slots in rotation: with 5 slots and npass 7, the pick lands in slot 2.
		int s = foundSta.npass % foundSta.pcks.length;
		foundSta.pcks[s] = pck;
		foundSta.npass ++;
		return true;
	}
	
	private void addPKHISTORY(int sidx, RtsPick pck) {
		PKHISTORY sta = new PKHISTORY();
		sta.sta = pck.getChannelLocator().getStationCode();
		sta.net = pck.getChannelLocator().getNetCode();
		sta.tyoung = pck.on/1000.0;
		sta.npass = 1;
		sta.pcks = new RtsPick[pickHistory];
		sta.pcks[0] = pck;
		// Turns the negative search result into the insertion point that keeps pkHist sorted.
		int idx = -sidx - 1;
		pkHist.add(idx, sta);
	}

	public void setPickTolerance(double pickTolerance) {
		this.pickTolerance = pickTolerance;
	}

	public void setPickHistory(int pickHistory) {
		this.pickHistory = pickHistory;
	}

	public void setAllowComp(String[] allowComp) {
		this.allowComp = allowComp;
		// Sorts the caller's array in place, as the binary search in filter requires.
		Arrays.sort(this.allowComp);
	}
}
