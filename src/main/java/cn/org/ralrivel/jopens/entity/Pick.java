package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An onset on one channel. Times are whole seconds plus a fraction in units of 100 us; the id is
 * built from the channel and the pick time, so the same onset gets the same id in every catalog.
 */
public class Pick implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private ChannelLocator channelLocator;
	private Date pickTime;
	private int pickTimeFrac;
	private String phaseHintCode;
	private String pickerId;
	private String filterId;
	private String status;
	private Date createTime;
	private int createTimeFrac;

	/** "yyyy-MM-dd HH:mm:ss.SSS NET.STA.LOC.CHN", as the pickers name their picks. */
	public static String buildId(Pick p) {
		return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$s", p.getFullPickTime(), p.getChannelLocator());
	}

	public Date getFullPickTime() {
		return pickTime == null ? null : new Date(pickTime.getTime() + pickTimeFrac / 10);
	}

	public void setFullPickTime(Date t) {
		pickTime = new Date(Math.floorDiv(t.getTime(), 1000) * 1000);
		pickTimeFrac = Math.floorMod(t.getTime(), 1000) * 10;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ChannelLocator getChannelLocator() {
		return channelLocator;
	}

	public void setChannelLocator(ChannelLocator channelLocator) {
		this.channelLocator = channelLocator;
	}

	public Date getPickTime() {
		return pickTime;
	}

	public void setPickTime(Date pickTime) {
		this.pickTime = pickTime;
	}

	public int getPickTimeFrac() {
		return pickTimeFrac;
	}

	public void setPickTimeFrac(int pickTimeFrac) {
		this.pickTimeFrac = pickTimeFrac;
	}

	public String getPhaseHintCode() {
		return phaseHintCode;
	}

	public void setPhaseHintCode(String phaseHintCode) {
		this.phaseHintCode = phaseHintCode;
	}

	public String getPickerId() {
		return pickerId;
	}

	public void setPickerId(String pickerId) {
		this.pickerId = pickerId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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
