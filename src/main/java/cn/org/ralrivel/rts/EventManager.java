/*
 * Groups location results into events by shared picks and distance. addOrigin first replaces any
 * stored origin with the same id. It then joins the origin to the nearest event whose first origin
 * sharing more than overlapSize picks lies closest, keeps its old event, or opens a new event
 * whose id comes from the earliest pick onset. Origins inside each event are sorted by
 * ComparatorBySize, and events by the arrival count of their first origin. About once a minute of
 * wall time, truncate drops origins older than maxAge before the caller's now, and then drops any
 * emptied events.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.jopens.entity.NetworkInfo;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.EventInfoUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 匹配定位结果
 * 并选出事件表
 */
public class EventManager {
	/**
	 * An event with no origins sorts after one with origins; otherwise more arrivals in the first
	 * origin sort earlier, e.g. 12 against 8 gives -1.
	 */
	private static class UniEvent implements Comparable<UniEvent>{
		String eventId;
		List<RtsOrigin> origins;
		
		@Override
		public int compareTo(UniEvent o) {
			if(origins.size()==0)
				return 1;
			if(o.origins.size()==0)
				return -1;
			int thisPhn = origins.get(0).arr.size();
			int othPhn = o.origins.get(0).arr.size();
			return thisPhn>othPhn?-1:(thisPhn==othPhn?0:1);
		}
	}
	static Logger logger = Logger.getLogger(EventManager.class);
	
	/**
	 * 90 minutes, i.e. 5400 seconds.
	 */
	private long maxAge = 90*60L;	// 单位: 秒
	/**
	 * Two origins belong together only with at least 11 overlapping picks, since a count of 10 or
	 * fewer is skipped.
	 */
	private int overlapSize = 10;
	private SeedVolumeService seedVolumeService;
	private List<UniEvent> eventList = new LinkedList<UniEvent>();
	private long tickTruncate = System.currentTimeMillis();
	private String netCode = "XX";
	
	public String addOrigin(RtsOrigin org, long now){
		// The once-a-minute check uses the wall clock, but the age cutoff inside truncate uses the
		// caller's now.
		if(System.currentTimeMillis()-tickTruncate>60*1000L){
			truncate(now);
			tickTruncate = System.currentTimeMillis();
		}
		
		UniEvent oldUniEvent = null;
		for(UniEvent uniEvt: eventList) {
			RtsOrigin foundOrg = null;
			for(RtsOrigin _org: uniEvt.origins){
				if(_org.id.equals(org.id)) {
					foundOrg = _org;
					break;
				}
			}
			if(foundOrg==null)
				continue;
			// The stored origin with this id is swapped for the new object, which goes to the end
			// of that event's list.
			uniEvt.origins.remove(foundOrg);
			uniEvt.origins.add(org);
			org.eventId = uniEvt.eventId;
			oldUniEvent = uniEvt;
			break;
		}
		
		double minDist = Double.MAX_VALUE;
		UniEvent foundUniEvent = null;
		// Only the first origin per event, in its current sorted order, that shares enough picks
		// is measured; the break skips the rest of that event.
		for(UniEvent uniEvt: eventList) {
			// 每个事件只比较第一个有足够重叠震相的定位结果
			for(RtsOrigin _org: uniEvt.origins) {
				List<RtsPick> overlap = RtsPick.overlap(_org.pcks, org.pcks);
				if(overlap.size()<=overlapSize){
					continue;
				}
				
				double dist = SphereUtil.distOnSphere(_org.lat, _org.lon, 
						org.lat, org.lon);
				
				if(dist<minDist) {
					foundUniEvent = uniEvt;
					minDist = dist;
				}
				break;
			}
			
		}
		
		
		String uniEventId = null;
		// When the match is the event that already held the id, org is added a second time and
		// then one copy is removed, so it stays there once. An event left empty by a move is
		// removed at the next truncate.
		if(foundUniEvent!=null){
			foundUniEvent.origins.add(org);
			org.eventId = foundUniEvent.eventId;
			if(oldUniEvent!=null)
				oldUniEvent.origins.remove(org);
			logger.info("Use match Event Id: "+foundUniEvent.eventId);
			uniEventId = foundUniEvent.eventId;
		}
		else if(oldUniEvent!=null){
			logger.info("Use old Event Id: "+oldUniEvent.eventId);
			uniEventId = oldUniEvent.eventId;
		}
		else{
			UniEvent uniEvt = new UniEvent();
			uniEvt.eventId = findEventId(org);
			uniEvt.origins = new LinkedList<RtsOrigin>();
			uniEvt.origins.add(org);
			org.eventId = uniEvt.eventId;
			eventList.add(uniEvt);
			logger.info("Generate new Event Id: "+uniEvt.eventId);
			uniEventId = uniEvt.eventId;
		}
		
		for(UniEvent uniEvt: eventList) {
			Collections.sort(uniEvt.origins, 
					new RtsOrigin.ComparatorBySize());
		}
		
		Collections.sort(eventList);
		
		// Only events with more than one origin are logged.
		for(UniEvent uniEvt: eventList) {
			if(uniEvt.origins.size()<=1)
				continue;
			StringBuffer sb = new StringBuffer(String.format("Event Id %s: ", uniEvt.eventId));
			
			for(RtsOrigin _org: uniEvt.origins) {
				sb.append(String.format("%s(%d); ", _org.id, _org.arr.size()));
			}
			
			logger.info(sb.substring(0));
		}
		
		return uniEventId;
	}
	/**
	 * Takes the earliest pick onset among the origin's picks and asks EventInfoUtils for an id
	 * using netCode and the seed volume service.
	 */
	private String findEventId(RtsOrigin org) {
		long _tmin = Long.MAX_VALUE;
		for(RtsPick td: org.pcks){
			if(_tmin>td.on){
				_tmin = td.on;
			}
		}
		String id = EventInfoUtils.getEventId(new Date(_tmin), netCode, seedVolumeService);
		logger.info(String.format("event.id=%2$s, date=%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", new Date(_tmin), id));
		return id;
	}
	/**
	 * Example: with maxAge 5400 the cutoff is now minus 5,400,000 ms; older origins go, and then
	 * so does any event left with none.
	 */
	private void truncate(long now) {
		Iterator<UniEvent> it_event = eventList.iterator();
		while(it_event.hasNext()) {
			UniEvent uniEvt = it_event.next();
			Iterator<RtsOrigin> it_orig = uniEvt.origins.iterator();
			while(it_orig.hasNext()) {
				RtsOrigin org = it_orig.next();
				if(org.getOriginTime().getTime()<now-maxAge*1000) {
					it_orig.remove();
				}
			}
			if(uniEvt.origins.size()==0) {
				it_event.remove();
			}
		}
		logger.info(String.format("eventList size: %2$d, now=%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",
				new Date(now), eventList.size()));
	}
	
	public long getMaxAge() {
		return maxAge;
	}
	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}
	public int getOverlapSize() {
		return overlapSize;
	}
	public void setOverlapSize(int overlapSize) {
		this.overlapSize = overlapSize;
	}
	public SeedVolumeService getSeedVolumeService() {
		return seedVolumeService;
	}
	/**
	 * Also sets netCode from the service's own network; until this is called, netCode stays "XX"
	 * and new ids get a null service.
	 */
	public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
		this.seedVolumeService = seedVolumeService;
		NetworkInfo ni = seedVolumeService.findNetworkInfoSelf();
		netCode = ni.getId();
	}
	public String getNetCode() {
		return netCode;
	}
}
