/*
 * Holds the identity and time span of one station calibration run as a serializable bean whose
 * getters and setters only store and return values, with no checks. Each end of the span is a Date
 * plus a separate integer fraction, and no method here joins the two, so a caller needing the
 * exact instant must combine them itself.
 */
package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;
import java.util.Date;

/** One calibration run of a station; fractions in units of 100 us. */
public class CaliInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String netCode;
	private String staCode;
	private String locId;
	private String caliType;
	private Date startTime;
	/**
	 * At 100 us per unit, 5000 stands for 0.5 s to be added to startTime; endTimeFrac works the
	 * same way for endTime.
	 */
	private int startTimeFrac;
	private Date endTime;
	private int endTimeFrac;

	public String getNetCode() {
		return netCode;
	}

	public void setNetCode(String netCode) {
		this.netCode = netCode;
	}

	public String getStaCode() {
		return staCode;
	}

	public void setStaCode(String staCode) {
		this.staCode = staCode;
	}

	public String getLocId() {
		return locId;
	}

	public void setLocId(String locId) {
		this.locId = locId;
	}

	public String getCaliType() {
		return caliType;
	}

	public void setCaliType(String caliType) {
		this.caliType = caliType;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public int getStartTimeFrac() {
		return startTimeFrac;
	}

	public void setStartTimeFrac(int startTimeFrac) {
		this.startTimeFrac = startTimeFrac;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getEndTimeFrac() {
		return endTimeFrac;
	}

	public void setEndTimeFrac(int endTimeFrac) {
		this.endTimeFrac = endTimeFrac;
	}
}
