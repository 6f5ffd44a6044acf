/*
 * Holds one measured amplitude as a serializable bean: the pick it belongs to, its type, its
 * value, period data, the measuring window and the creation time. The only logic is buildId, which
 * derives the id from the pick's id and the type. Catalog.findStationMagnitude reads the type and
 * the pick's channel from here.
 */
package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An amplitude measured on the channel of a pick for one magnitude type. Window begin/end are
 * seconds from the reference time; fractions in units of 100 us.
 */
public class StationAmplitude implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Needed by buildId and by the station-magnitude lookup in Catalog; when it is null, buildId
	 * throws and the lookup skips this amplitude.
	 */
	private Pick pick;
	/**
	 * Compared for equality with the magnitude type asked for in Catalog.findStationMagnitude.
	 */
	private String amplitudeType;
	private float amplitudeValue;
	private float peroidValue;
	private int peroidUsed;
	private float peroidError;
	/**
	 * Together with timeWindowReferenceFrac, gives the instant that timeWindowBegin and
	 * timeWindowEnd count seconds from.
	 */
	private Date timeWindowReference;
	private int timeWindowReferenceFrac;
	private float timeWindowBegin;
	private float timeWindowEnd;
	private int timeWindowUsed;
	private Date createTime;
	private int createTimeFrac;

	/** One amplitude per pick and type: "pickId#type". */
	public static String buildId(StationAmplitude sa) {
		// The pick's id must already be set. With pick id "X" and type "ML" the result is "X#ML",
		// while an unset id gives "null#ML" through string concatenation. Two amplitudes of the
		// same type on the same pick get the same id.
		return sa.getPick().getId() + "#" + sa.getAmplitudeType();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Pick getPick() {
		return pick;
	}

	public void setPick(Pick pick) {
		this.pick = pick;
	}

	public String getAmplitudeType() {
		return amplitudeType;
	}

	public void setAmplitudeType(String amplitudeType) {
		this.amplitudeType = amplitudeType;
	}

	public float getAmplitudeValue() {
		return amplitudeValue;
	}

	public void setAmplitudeValue(float amplitudeValue) {
		this.amplitudeValue = amplitudeValue;
	}

	public float getPeroidValue() {
		return peroidValue;
	}

	public void setPeroidValue(float peroidValue) {
		this.peroidValue = peroidValue;
	}

	public int getPeroidUsed() {
		return peroidUsed;
	}

	public void setPeroidUsed(int peroidUsed) {
		this.peroidUsed = peroidUsed;
	}

	public float getPeroidError() {
		return peroidError;
	}

	public void setPeroidError(float peroidError) {
		this.peroidError = peroidError;
	}

	public Date getTimeWindowReference() {
		return timeWindowReference;
	}

	public void setTimeWindowReference(Date timeWindowReference) {
		this.timeWindowReference = timeWindowReference;
	}

	public int getTimeWindowReferenceFrac() {
		return timeWindowReferenceFrac;
	}

	public void setTimeWindowReferenceFrac(int timeWindowReferenceFrac) {
		this.timeWindowReferenceFrac = timeWindowReferenceFrac;
	}

	public float getTimeWindowBegin() {
		return timeWindowBegin;
	}

	public void setTimeWindowBegin(float timeWindowBegin) {
		this.timeWindowBegin = timeWindowBegin;
	}

	public float getTimeWindowEnd() {
		return timeWindowEnd;
	}

	public void setTimeWindowEnd(float timeWindowEnd) {
		this.timeWindowEnd = timeWindowEnd;
	}

	public int getTimeWindowUsed() {
		return timeWindowUsed;
	}

	public void setTimeWindowUsed(int timeWindowUsed) {
		this.timeWindowUsed = timeWindowUsed;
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
}
