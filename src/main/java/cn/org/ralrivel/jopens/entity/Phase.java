/*
 * Describes one arrival of a catalog as a serializable bean: the channel, phase name, arrival time
 * split into Date and fraction, distance, azimuth, residual, and the pick it came from. Catalog's
 * lookups search phases by channel, by name and by pick.
 */
package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;
import java.util.Date;

/** An arrival used by one catalog, tied to its pick; distance in km. */
public class Phase implements Serializable {

	private static final long serialVersionUID = 1L;

	private ChannelLocator channelLocator;
	private String phaseName;
	private Date phaseTime;
	private int phaseTimeFrac;
	private double distance;
	private double azimuth;
	private double residual;
	/**
	 * May be null; Catalog.findPhaseByName and findPhase then skip the pick-based test for this
	 * phase.
	 */
	private Pick pick;

	public Date getFullPhaseTime() {
		// Drops sub-millisecond detail: phaseTimeFrac 9 adds 0 ms and 15 adds 1 ms. Returns null
		// when phaseTime is unset.
		return phaseTime == null ? null : new Date(phaseTime.getTime() + phaseTimeFrac / 10);
	}

	public ChannelLocator getChannelLocator() {
		return channelLocator;
	}

	public void setChannelLocator(ChannelLocator channelLocator) {
		this.channelLocator = channelLocator;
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

	public int getPhaseTimeFrac() {
		return phaseTimeFrac;
	}

	public void setPhaseTimeFrac(int phaseTimeFrac) {
		this.phaseTimeFrac = phaseTimeFrac;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public double getResidual() {
		return residual;
	}

	public void setResidual(double residual) {
		this.residual = residual;
	}

	public Pick getPick() {
		return pick;
	}

	public void setPick(Pick pick) {
		this.pick = pick;
	}
}
