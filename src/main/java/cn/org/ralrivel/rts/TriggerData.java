/*
 * Carries one detector trigger: its time in epoch ms, azimuth estimates, near/far class, ratio
 * figures and optional max-amplitude records, with accessors and a text form. Equality depends on
 * the trigger time alone.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

public class TriggerData implements Serializable{
	
	/**
	 * Pins the serialization id instead of letting the JVM derive it from the class shape.
	 */
	private static final long serialVersionUID = 3017006460557461150L;
	public static final String cvsid = "";
	/**
	 * Values for farOrNear, where true means near.
	 */
	public static final boolean FAR = false;
	public static final boolean NEAR = true;
	/**
	 * Renders on as a local-time date with milliseconds in toString.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private ChannelLocator channelLocator;
	String detector = "";
	public long on;  				//检测到可用震相的时刻
	float azimuthAtTriggerTime;       		//初步检测后，估计震源方向
	float azimuthAtArrivalTimeSmallStep;   		//按窗口slidwinlen扫描后，估计震源方向
	boolean farOrNear;
	/**
	 * Optional; while null, toString prints no amplitude records.
	 */
	MaxAmpData[] mads = null;
	double snr;
	double ratio; //前后n秒的能量比

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof TriggerData))
			return false;
		if (on == ((TriggerData) obj).on)
			return true;
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		fmt
				.format(
						"detector=%1$s, cl=%2$s, striggerTime=%3$s, azimuthAtTriggerTime=%4$.1f, azimuthAtArrivalTimeSmallStep=%5$.1f, farOrNear=%6$b, SNR=%7$.1f, ratio=%8$.1f\n",
						detector, channelLocator.toString(), sdf
								.format(new Date(on)), azimuthAtTriggerTime,
						azimuthAtArrivalTimeSmallStep, farOrNear, snr, ratio);
		fmt.close();
		StringBuffer sbuf = new StringBuffer(sb.substring(0));
		if (mads != null) {
			for (int i = 0; i < mads.length; i++) {
				sbuf.append(mads[i].toString());
			}
		}
		return sbuf.substring(0);
	}

	public float getAzimuthAtArrivalTimeSmallStep() {
		return azimuthAtArrivalTimeSmallStep;
	}

	public void setAzimuthAtArrivalTimeSmallStep(
			float azimuthAtArrivalTimeSmallStep) {
		this.azimuthAtArrivalTimeSmallStep = azimuthAtArrivalTimeSmallStep;
	}

	public float getAzimuthAtTriggerTime() {
		return azimuthAtTriggerTime;
	}

	public void setAzimuthAtTriggerTime(float azimuthAtTriggerTime) {
		this.azimuthAtTriggerTime = azimuthAtTriggerTime;
	}

	public ChannelLocator getChannelLocator() {
		return channelLocator;
	}

	public void setChannelLocator(ChannelLocator channelLocator) {
		this.channelLocator = channelLocator;
	}

	public String getDetector() {
		return detector;
	}

	public void setDetector(String detector) {
		this.detector = detector;
	}

	public boolean isFarOrNear() {
		return farOrNear;
	}

	public void setFarOrNear(boolean farOrNear) {
		this.farOrNear = farOrNear;
	}

	public MaxAmpData[] getMads() {
		return mads;
	}

	public void setMads(MaxAmpData[] mads) {
		this.mads = mads;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public double getSnr() {
		return snr;
	}

	public void setSnr(double snr) {
		this.snr = snr;
	}

	public long getOn() {
		return on;
	}

	public void setOn(long on) {
		this.on = on;
	}
}
