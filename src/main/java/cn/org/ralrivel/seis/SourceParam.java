/*
 * Mutable record of one event's solution, filled and read field by field; EventInfoUtils copies it
 * to and from catalog entities and turns the mag_ tables into network magnitudes whose station
 * count is the table size. Some fields are public and set directly, while the rest sit behind
 * getters and setters.
 */
package cn.org.ralrivel.seis;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * An event's source parameters as a catalog keeps them: origin (lat/lon in degrees, depth in
 * km), errors, magnitudes and the per-station magnitude tables keyed by "net/sta". m is the
 * preferred magnitude of type mSource; -99999 marks a value that is not known.
 */
public class SourceParam implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public double depth;
	public Date originTime;
	/**
	 * EventInfoUtils adds a network magnitude for ML, mb, mB, Mwp and Mw only when the matching
	 * mag_ table is non-null and non-empty and the value is not NaN; the amp_ and per_ tables play
	 * no part there.
	 */
	public Hashtable<String, Double> mag_mw, mag_mb, amp_mb, per_mb, mag_mB, mag_ml, amp_ml, mag_mwp_tsuboi,
			amp_mwp_tsuboi;
	/** who made the solution, e.g. "autoloc", "EEW", "CALI" */
	public String operator;
	public Date saveTime;
	/** number of stations located with */
	public int locStn;
	/** depth and horizontal errors, km */
	public double erz, erh;
	public double rms;
	public String eqType, epicId, sourceId;
	private String netCode;
	private double lat;
	private double lon;
	private double originTimeError;
	private boolean bReport;
	private double gapAzi;
	private double ml;
	private double mb;
	private double mwp;
	private double mB;
	private double mw;
	/**
	 * Only m starts at the -99999 marker; ml, mb, mB, mwp and mw start at 0, and a 0 passes the
	 * NaN test in EventInfoUtils, so it is written as a real magnitude when its table has entries.
	 */
	private double m = -99999;
	private String mSource;
	/**
	 * Read from the catalog's event info; sourceParam2Catalog does not copy it back to the
	 * catalog.
	 */
	private String eventId;
	/**
	 * Becomes the catalog entity's id in sourceParam2Catalog; when it is null, buildCatalog gives
	 * the catalog the new event id instead.
	 */
	private String cataId;
	private int locPha;
	private int feNum;
	private String feRegion;
	private String location;

	public SourceParam() {
	}

	/**
	 * Object.clone copies field values only, so the copy shares the Date objects and the magnitude
	 * Hashtables with the original; because the class is Cloneable the exception is not expected,
	 * and it is turned into an AssertionError.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public double getDepth() {
		return depth;
	}

	public void setDepth(double depth) {
		this.depth = depth;
	}

	public Date getOriginTime() {
		return originTime;
	}

	public void setOriginTime(Date originTime) {
		this.originTime = originTime;
	}

	public double getRms() {
		return rms;
	}

	public void setRms(double rms) {
		this.rms = rms;
	}

	public String getNetCode() {
		return netCode;
	}

	public void setNetCode(String netCode) {
		this.netCode = netCode;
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

	public void setOriginTimeError(double originTimeError) {
		this.originTimeError = originTimeError;
	}

	public void setBReport(boolean bReport) {
		this.bReport = bReport;
	}

	public double getGapAzi() {
		return gapAzi;
	}

	public void setGapAzi(double gapAzi) {
		this.gapAzi = gapAzi;
	}

	public double getMl() {
		return ml;
	}

	public void setMl(double ml) {
		this.ml = ml;
	}

	public double getMb() {
		return mb;
	}

	public void setMb(double mb) {
		this.mb = mb;
	}

	public double getMwp() {
		return mwp;
	}

	public void setMwp(double mwp) {
		this.mwp = mwp;
	}

	public double getMB() {
		return mB;
	}

	public void setMB(double mB) {
		this.mB = mB;
	}

	public double getMw() {
		return mw;
	}

	public void setMw(double mw) {
		this.mw = mw;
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

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getCataId() {
		return cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
	}

	public int getLocPha() {
		return locPha;
	}

	public void setLocPha(int locPha) {
		this.locPha = locPha;
	}

	public int getFeNum() {
		return feNum;
	}

	public void setFeNum(int feNum) {
		this.feNum = feNum;
	}

	public void setFeRegion(String feRegion) {
		this.feRegion = feRegion;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
