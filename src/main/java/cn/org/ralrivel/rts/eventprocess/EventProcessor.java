/*
 * Links catalog 0 of an EventParameters message to an event: findMatchingOrigin finds a catalog
 * sharing enough picks or lying close in time and space, createEvent opens an event for it, and
 * choosePreferred decides whether it and its magnitude replace the event's preferred pair. Ranking
 * runs from catalog subclass (priority) to magnitude score (goodness, fed by preferredMagnitude)
 * to save time, with the thresholds below, settable through the setters, driving the tests.
 */
package cn.org.ralrivel.rts.eventprocess;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.CatalogC;
import cn.org.ralrivel.jopens.entity.CatalogI;
import cn.org.ralrivel.jopens.entity.CatalogR;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Mag;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.message.EventParameters;

import java.util.Date;

import org.apache.log4j.Logger;

public class EventProcessor {
	static Logger logger = Logger.getLogger(EventProcessor.class);
	
	/**
	 * Station count a magnitude needs to count as good rather than fallback.
	 */
	private int stationMagnitudesRequired   = 4;

	private int matchingArrivalsRequired    = 3;
	/**
	 * Automatic (CatalogA) origins with fewer defining phases get no event.
	 */
	private int definingPhasesRequired      = 8;

	private int mwpRequired                 = 10;
	
	private int assocTime                   = 60; // seconds
	private double assocDistance            = 1.0; //in degree
	/**
	 * The largest mb must exceed this before an Mwp can be preferred.
	 */
	private double mwpMinimum               = 5.5;
	/**
	 * Order is rank: goodness scores entry i as length minus i, and preferredMagnitude tries types
	 * in this order.
	 */
	private final String[] magTypes         = new String[] {"mBc", "Mwp", "mB", "ML", "mb" };
	/**
	 * Higher wins in choosePreferred; CatalogA ranks lowest of the known types, CatalogC and
	 * CatalogR tie at the top, and any other subclass gets -1.
	 */
	public int priority(Catalog origin)
	{
		if(origin instanceof CatalogA)
		{
			return 0;
		}
		else if(origin instanceof CatalogI)
		{
			return 1;
		}
		else if(origin instanceof CatalogC)
		{
			return 2;
		}
		
		else if(origin instanceof CatalogR)
		{
			return 2;
		}
		
		return -1;
	}
	
	public int definingPhaseCount(Catalog origin)
	{
		return origin.getLocPha();
	}
	
	/**
	 * Gives -1 for null, 0 for too few stations (for Mwp, also a value below mbval), else the
	 * magTypes rank, e.g. mBc 5, mb 1; a type not listed runs the loop out and scores 0.
	 */
	public int goodness(Mag netmag, double mbval)
	{
		if ( netmag == null)
			return -1;

		if(netmag.getMagType().getId().equals("Mwp"))
		{
			if(netmag.getMagStn() < mwpRequired || netmag.getMagVal() < mbval)
				return 0;
		}
		if(netmag.getMagStn() < stationMagnitudesRequired)
			return 0;
		// earlier entries in magTypes score higher
		int n=magTypes.length;
		for(int i=0;i<magTypes.length;++i,--n)
		{
			if(magTypes[i].equals(netmag.getMagType().getId()))
				break;
		}
		return n;
	}

	/**
	 * Save time in seconds, the last tie-breaker: a new origin saved earlier than the current one
	 * is rejected.
	 */
	private double created(Catalog origin)
	{
		return origin.getSaveTime().getTime()/1000.0;
	}
	
	/**
	 * An Mwp with at least mwpRequired stations (most stations, first on ties) wins when the
	 * largest mb exceeds mwpMinimum and the Mwp is at least that mb, e.g. mb 5.8 and Mwp 6.1 from
	 * 12 stations returns the Mwp; otherwise the ranked types are tried.
	 */
	public Mag preferredMagnitude(Catalog origin)
	{
		int mwpCount=0;
		double mbval=0;
		Mag mwp = null;
		for(Mag mag : origin.getMags())
		{
			if(mag.getMagType().getId().equals("Mwp"))
			{
				if(mag.getMagStn() >= mwpRequired && mag.getMagStn() >  mwpCount)
				{
					mwpCount = mag.getMagStn();
					mwp = mag;
				}
			}
			else if(mag.getMagType().getId().equals("mb") && mag.getMagVal() > mbval)
				mbval = mag.getMagVal();
		}

		if (mwp != null && mbval > mwpMinimum && mwp.getMagVal() >= mbval)
		{
			return mwp;
		}

		// otherCount persists across types, so the fallback is the listed non-Mwp magnitude with
		// the most stations below the threshold, earlier types winning ties, and null if none has
		// a positive count.
		int goodCount=0,otherCount=0;
		Mag goodMag = null;
		Mag otherMag = null;
		
		
		// The first type in rank order with a good magnitude is returned, so a lower-ranked type
		// never wins even with more stations.
		for(int i=0;i<magTypes.length;++i)
		{
			if(magTypes[i].equals("Mwp"))
			{
				continue;
			}
			
			for(Mag mag : origin.getMags())
			{
				if( mag.getMagType().getId().equals(magTypes[i]))
				{
					if(mag.getMagStn() >= stationMagnitudesRequired)
					{
						if(mag.getMagStn() > goodCount)
						{
							goodCount = mag.getMagStn();
							goodMag = mag;
						}
					}
					else if(mag.getMagStn() > otherCount)
					{
						otherCount = mag.getMagStn();
						otherMag = mag;
					}
				}
				
			}

			if (goodMag != null)
					return goodMag;
		}
		return otherMag;
		
	}
	
	public Catalog findMatchingOrigin(EventParameters ep)
	{
		if (ep.catalogCount() == 0)
		{
			logger.error("Missing Catalog(0)");
			return null;
		}
		Catalog newOrigin = ep.getCatalogs().get(0);
		// Test to see if this origin reuses arrivals from another origin
		for (int i=1; i<ep.getCatalogs().size(); ++i) 
		{
			Catalog cmpOrigin = ep.getCatalogs().get(i);
			int matchingArrivals=0;
			// Each new phase counts at most once and the count restarts per candidate.
			outer:for (Phase newPhase : newOrigin.getPhases()) 
			{
				for (Phase cmpPhase : cmpOrigin.getPhases())
				{
					if (newPhase != null && cmpPhase != null && newPhase.getPick().getId().equals(cmpPhase.getPick().getId()))
					{
						++matchingArrivals;
                        if (matchingArrivals >= matchingArrivalsRequired)
                        	return cmpOrigin;
						continue outer;
					}
				}
			}
		}

		// Test to see if this origin is close to another OT and distance
		for(Catalog cmpOrigin : ep.getCatalogs())
		{
			if(cmpOrigin == newOrigin)
			{
				continue;
			}
			double diff = (newOrigin.getFullOriginTime().getTime()/1000. - cmpOrigin.getFullOriginTime().getTime()/1000.);
			if (Math.abs(diff) > assocTime)
			{
				continue;
			}

			// Haversine distance in degrees; e.g. points 0.5 degrees apart on one meridian give
			// 0.5, within the default assocDistance of 1.0.
			double lat1 = newOrigin.getLat() * Math.PI / 180;
			double lon1 = newOrigin.getLon() * Math.PI / 180;
			double lat2 = cmpOrigin.getLat() * Math.PI / 180;
			double lon2 = cmpOrigin.getLon() * Math.PI / 180;
			double a = Math.sin((lat1-lat2)/2);
			double o = Math.sin((lon1-lon2)/2);

			// in degrees
			double dist = 2 * Math.asin(Math.sqrt(a*a + o*o * Math.cos(lat1) * Math.cos(lat2)))* 180 / Math.PI;
			if(dist <= assocDistance)
				return cmpOrigin;
		}
		return null;
	}
	
	public Catalog findOrigin(EventParameters ep, String originID)
	{
		return ep.findCatalog(originID);
	}
	
	public Mag findNetworkMagnitude(Catalog origin,long networkMagnitudeID)
	{
		return origin.findNetworkMagnitude(networkMagnitudeID);
	}
	
	/**
	 * Returns event 0 with catalog 0 as preferred, or null when a list is empty or the current
	 * preferred origin ranks higher.
	 */
	public EventInfo choosePreferred(EventParameters ep)
	{
		if (ep.eventInfoCount() == 0)
		{
			logger.error("Missing event(0)");
			return null;
		}
		
		EventInfo event = ep.getEventInfo(0);
		
		if (ep.catalogCount() == 0)
		{
			logger.error("Missing Catalog(0)");
			return null;
		}
		
		Catalog newOrigin = ep.getCatalog(0);
		Mag newMagnitude = preferredMagnitude(newOrigin);
		if (event.getPreferedCatalog() != null)
		{
			// Test current preferred orig/mag to make sure we have a
			// better orig/mag
			Catalog prefOrigin = findOrigin(ep, event.getPreferedCatalog().getId());
			if (prefOrigin != null) 
			{
				
				Mag prefMagnitude = null;
				if (event.getPreferedMagnitude() != null)
				{
					prefMagnitude = findNetworkMagnitude(prefOrigin, event.getPreferedMagnitude().getId());
					if (prefMagnitude == null)
					{
						logger.error("cannot find current preferred magnitude " +event.getPreferedMagnitude().getId());
					}	
				}
					
				// Both goodness calls use the new origin's largest mb.
				double mbval = 0.0 ;
				for(Mag mag : newOrigin.getMags())
				{
					if(mag.getMagType().getId().equals("mb") && mag.getMagVal() > mbval)
					{
						mbval = mag.getMagVal();
					}
				}
				// Lower priority rejects; on equal priority lower goodness rejects; on equal
				// goodness an earlier save rejects. Full ties let the new origin win.
				if (priority(newOrigin) <  priority(prefOrigin)  ||
						( ( priority(newOrigin) ==  priority(prefOrigin) ) &&
							((goodness(newMagnitude,mbval) <  goodness(prefMagnitude,mbval)) ||
							((goodness(newMagnitude,mbval) == goodness(prefMagnitude,mbval)) && (created(newOrigin) <  created(prefOrigin)))))
						) 
				{
							// this origin is not better than the current one
							return null;
				}
				
			} 
			else 
			{
				// After this log the new origin replaces the unresolved one.
				logger.error("cannot find current preferred origin " + event.getPreferedCatalog().getId());
			}
		}
		
		boolean update = false;
		// The preferred catalog is replaced when none is set or it is another one. Clearing the
		// magnitude here forces the new one to be set below.
		if (event.getPreferedCatalog() == null || !event.getPreferedCatalog().getId().equals(newOrigin.getId()))
		{
			event.setPreferedCatalog(newOrigin);
			
			// changing the preferredOrigin also changes the
			// preferredMagnitude
			event.setPreferedMagnitude(null);
			update = true;
		}
        
		// A null new magnitude leaves the cleared magnitude unset after an origin switch.
		if (newMagnitude != null && (event.getPreferedMagnitude() == null || event.getPreferedMagnitude().getId() != newMagnitude.getId()))
		{
			event.setPreferedMagnitude(newMagnitude);
			update = true;
		}
		return event;
	}
	
	/**
	 * The event takes catalog 0's id and is added to the message.
	 */
	public void createEvent(EventParameters ep)
	{
		if (ep.catalogCount() == 0)
		{
			logger.error("Missing origin(0)");
			return;
		}
		// create an event
		Catalog c = ep.getCatalog(0);
		if(c instanceof CatalogA && definingPhaseCount(c) < definingPhasesRequired)
		{
			logger.info(String.format("Ignoring automatic (possible fake) origin with %d defining phases (%d arrivals)",definingPhaseCount(c),c.getPhases().size()));
			return;
		}
		
		String originID = c.getId();
		String eventID = originID;
		
		EventInfo event = new EventInfo();
		event.setEventId(eventID);
		event.setCreateTime(new Date());
		event.setCreateTimeFrac(0);
		
		ep.add(event);
	}

	public int getStationMagnitudesRequired() {
		return stationMagnitudesRequired;
	}

	public void setStationMagnitudesRequired(int stationMagnitudesRequired) {
		this.stationMagnitudesRequired = stationMagnitudesRequired;
	}

	public int getMatchingArrivalsRequired() {
		return matchingArrivalsRequired;
	}

	public void setMatchingArrivalsRequired(int matchingArrivalsRequired) {
		this.matchingArrivalsRequired = matchingArrivalsRequired;
	}

	public int getDefiningPhasesRequired() {
		return definingPhasesRequired;
	}

	public void setDefiningPhasesRequired(int definingPhasesRequired) {
		this.definingPhasesRequired = definingPhasesRequired;
	}

	public int getMwpRequired() {
		return mwpRequired;
	}

	public void setMwpRequired(int mwpRequired) {
		this.mwpRequired = mwpRequired;
	}

	public int getAssocTime() {
		return assocTime;
	}

	public void setAssocTime(int assocTime) {
		this.assocTime = assocTime;
	}

	public double getAssocDistance() {
		return assocDistance;
	}

	public void setAssocDistance(double assocDistance) {
		this.assocDistance = assocDistance;
	}

	public double getMwpMinimum() {
		return mwpMinimum;
	}

	public void setMwpMinimum(double mwpMinimum) {
		this.mwpMinimum = mwpMinimum;
	}

}
