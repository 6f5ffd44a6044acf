/*
 * Models one origin solution of an event as a serializable bean: scalar hypocentre and quality
 * fields with plain accessors, plus three lists of phases, network magnitudes and station
 * magnitudes. The lists have getters but no setters, so callers fill and edit them in place. The
 * lookup methods scan these lists in order and return the first match, or null when nothing
 * matches. One helper joins the split origin time into a single Date.
 */
package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One origin solution of an event: hypocentre, network magnitudes, phases and station magnitudes.
 * The subclass tells who made it (CatalogA automatic; CatalogI, CatalogC, CatalogR rank above).
 * Origin time is whole seconds plus a fraction in units of 100 us; lat/lon in degrees, depth in km.
 */
public abstract class Catalog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private EventInfo eventInfo;
	private Date originTime;
	private int originTimeFrac;
	private double lat;
	private double lon;
	private double depth;
	private int locPha;
	/**
	 * Set when the object is constructed, so a catalog built without setSaveTime carries its
	 * creation time.
	 */
	private Date saveTime = new Date();
	private double rms;
	private double gap;
	private double erh;
	private double erz;
	private double m;
	private String mSource;
	private String location;
	private String operator;
	/**
	 * Created empty and never replaced, so getPhases always returns this same list.
	 */
	private List<Phase> phases = new ArrayList<Phase>();
	private List<Mag> mags = new ArrayList<Mag>();
	private List<StationMagnitude> stationMagnitudes = new ArrayList<StationMagnitude>();

	public Date getFullOriginTime() {
		// Integer division turns the 100 us fraction into whole milliseconds and drops the rest:
		// originTimeFrac 12345 adds 1234 ms and loses 0.5 ms. Returns null rather than failing
		// when no origin time is set.
		return originTime == null ? null : new Date(originTime.getTime() + originTimeFrac / 10);
	}

	public Mag findNetworkMagnitude(long id) {
		for (Mag mag : mags) {
			// Compares the numeric id; Mag ids stay 0 until stored, so a search for 0 returns the
			// first unsaved magnitude.
			if (mag.getId() == id)
				return mag;
		}
		return null;
	}

	/** The phase whose pick has this id. */
	public Phase findPhaseByName(String name) {
		for (Phase ph : phases) {
			// Matches against the pick's id, not the phase name. Phases without a pick are
			// skipped, and a null name throws NullPointerException instead of returning null.
			if (ph.getPick() != null && name.equals(ph.getPick().getId()))
				return ph;
		}
		return null;
	}

	/** The phase on this channel named phaseName, or whose pick is hinted so ("P" for Pn, Pg, ...). */
	public Phase findPhase(ChannelLocator cl, String phaseName) {
		for (Phase ph : phases) {
			if (!cl.equals(ph.getChannelLocator()))
				continue;
			// && binds tighter than ||, so a phase matches when its own name equals phaseName, or
			// when it has a pick whose hint equals phaseName; a phase named Pn is thus found for
			// "P" if its pick is hinted "P".
			if (phaseName.equals(ph.getPhaseName()) || ph.getPick() != null && phaseName.equals(ph.getPick().getPhaseHintCode()))
				return ph;
		}
		return null;
	}

	/** The station magnitude whose amplitude is of this type and on this channel. */
	public StationMagnitude findStationMagnitude(ChannelLocator cl, String magType) {
		for (StationMagnitude sm : stationMagnitudes) {
			StationAmplitude sa = sm.getStationAmplitude();
			// The channel is taken from the amplitude's pick, so a station magnitude without an
			// amplitude or a pick is never returned, whatever its type.
			if (sa != null && magType.equals(sa.getAmplitudeType()) && sa.getPick() != null
					&& cl.equals(sa.getPick().getChannelLocator()))
				return sm;
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public EventInfo getEventInfo() {
		return eventInfo;
	}

	public void setEventInfo(EventInfo eventInfo) {
		this.eventInfo = eventInfo;
	}

	public Date getOriginTime() {
		return originTime;
	}

	public void setOriginTime(Date originTime) {
		this.originTime = originTime;
	}

	public int getOriginTimeFrac() {
		return originTimeFrac;
	}

	public void setOriginTimeFrac(int originTimeFrac) {
		this.originTimeFrac = originTimeFrac;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getDepth() {
		return depth;
	}

	public void setDepth(double depth) {
		this.depth = depth;
	}

	public int getLocPha() {
		return locPha;
	}

	public void setLocPha(int locPha) {
		this.locPha = locPha;
	}

	public Date getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(Date saveTime) {
		this.saveTime = saveTime;
	}

	public double getRms() {
		return rms;
	}

	public void setRms(double rms) {
		this.rms = rms;
	}

	public double getGap() {
		return gap;
	}

	public void setGap(double gap) {
		this.gap = gap;
	}

	public double getErh() {
		return erh;
	}

	public void setErh(double erh) {
		this.erh = erh;
	}

	public double getErz() {
		return erz;
	}

	public void setErz(double erz) {
		this.erz = erz;
	}

	public double getM() {
		return m;
	}

	public void setM(double m) {
		this.m = m;
	}

	public String getMSource() {
		return mSource;
	}

	public void setMSource(String mSource) {
		this.mSource = mSource;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public List<Phase> getPhases() {
		return phases;
	}

	public List<Mag> getMags() {
		return mags;
	}

	public List<StationMagnitude> getStationMagnitudes() {
		return stationMagnitudes;
	}
}
