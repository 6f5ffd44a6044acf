package cn.org.ralrivel.seis;

import java.io.Serializable;
import java.util.Date;

/**
 * One phase reading at a channel. Natural order is by phase time, earliest first, so lists of
 * phases can be sorted and binary-searched with keys that carry only a phase time. distance is
 * the epicentral distance in km, azimuth the event-to-station azimuth in degrees, resi the
 * travel-time residual in s. Serialized fields are primitives, String and Date only.
 */
public class Phase implements Serializable, Comparable<Phase> {

	private static final long serialVersionUID = 1L;

	/** sample offset of the phase in its channel */
	public int offset;
	/** period in samples */
	public int iPeriod;

	private String netCode;
	private String stationCode;
	private String locId;
	private String chanCode;
	private String phaseName;
	private Date phaseTime;
	private float resi;
	private float distance;
	private float azimuth;
	private float backAzimuth;
	private double snr;
	private int recType;
	private int phaType;
	/** 'T' marks a theoretical phase */
	private char processType;
	private int weight;
	private float magVal;
	private String magName;
	/** s */
	private double period;

	public Phase() {
	}

	public int compareTo(Phase o) {
		if (phaseTime == null || o.phaseTime == null)
			return phaseTime == o.phaseTime ? 0 : (phaseTime == null ? -1 : 1);
		return phaseTime.compareTo(o.phaseTime);
	}

	public String toString() {
		return String.format("%s.%s.%s.%s %s %tF %<tT.%<tL resi=%.2f dist=%.1f az=%.1f snr=%.1f %s=%.1f",
				netCode, stationCode, locId, chanCode, phaseName, phaseTime, resi, distance, azimuth, snr,
				magName, magVal);
	}

	public String getNetCode() {
		return netCode;
	}

	public void setNetCode(String netCode) {
		this.netCode = netCode;
	}

	public String getStationCode() {
		return stationCode;
	}

	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}

	public String getLocId() {
		return locId;
	}

	public void setLocId(String locId) {
		this.locId = locId;
	}

	public String getChanCode() {
		return chanCode;
	}

	public void setChanCode(String chanCode) {
		this.chanCode = chanCode;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}

	public Date getPhaseTime() {
		return phaseTime;
	}

	public void setPhaseTime(Date phaseTime) {
		this.phaseTime = phaseTime;
	}

	public float getResi() {
		return resi;
	}

	public void setResi(float resi) {
		this.resi = resi;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	public void setBackAzimuth(float backAzimuth) {
		this.backAzimuth = backAzimuth;
	}

	public double getSnr() {
		return snr;
	}

	public void setSnr(double snr) {
		this.snr = snr;
	}

	public int getRecType() {
		return recType;
	}

	public void setRecType(int recType) {
		this.recType = recType;
	}

	public int getPhaType() {
		return phaType;
	}

	public void setPhaType(int phaType) {
		this.phaType = phaType;
	}

	public char getProcessType() {
		return processType;
	}

	public void setProcessType(char processType) {
		this.processType = processType;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setMagVal(float magVal) {
		this.magVal = magVal;
	}

	public void setMagName(String magName) {
		this.magName = magName;
	}

	public double getPeriod() {
		return period;
	}
}
