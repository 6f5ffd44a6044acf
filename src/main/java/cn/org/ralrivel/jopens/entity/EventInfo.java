/*
 * Holds an event as a serializable bean: its identity, a waveform time window, a creation time
 * split into Date and fraction, the issuing agency, its catalogs, and the preferred catalog and
 * magnitude. Accessors only store and return values, and nothing here ties the preferred ones to
 * the list.
 */
package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event with its catalogs (origin solutions), the waveform window, and the preferred catalog
 * and magnitude. createTimeFrac is in units of 100 us.
 */
public class EventInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String eventId;
	private Date startTime;
	private Date endTime;
	private Date createTime;
	/**
	 * No method here combines it with createTime; 10 units make one millisecond.
	 */
	private int createTimeFrac;
	private String agency;
	/**
	 * Starts empty, but unlike Catalog's lists it can be replaced through setCatalogs, after which
	 * getCatalogs returns the caller's list itself.
	 */
	private List<Catalog> catalogs = new ArrayList<Catalog>();
	/**
	 * Setting it does not add it to catalogs, and it may be left null.
	 */
	private Catalog preferedCatalog;
	private Mag preferedMagnitude;

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getCreateTimeFrac() {
		return createTimeFrac;
	}

	public void setCreateTimeFrac(int createTimeFrac) {
		this.createTimeFrac = createTimeFrac;
	}

	public String getAgency() {
		return agency;
	}

	public void setAgency(String agency) {
		this.agency = agency;
	}

	public List<Catalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<Catalog> catalogs) {
		this.catalogs = catalogs;
	}

	public Catalog getPreferedCatalog() {
		return preferedCatalog;
	}

	public void setPreferedCatalog(Catalog preferedCatalog) {
		this.preferedCatalog = preferedCatalog;
	}

	public Mag getPreferedMagnitude() {
		return preferedMagnitude;
	}

	public void setPreferedMagnitude(Mag preferedMagnitude) {
		this.preferedMagnitude = preferedMagnitude;
	}
}
