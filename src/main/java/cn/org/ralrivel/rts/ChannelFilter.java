package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 波形数据选择器
 * 按通道选择采样率
 * 掐处不需要的通道
 */
public class ChannelFilter {
	static Logger logger=Logger.getLogger(ChannelFilter.class);
	
	
	private double allowMinSampleRate=-Double.MAX_VALUE;
	private double allowMaxSampleRate=Double.MAX_VALUE;
	
	
	private ChannelLocator[] refuseChannel;
	
	private Vector<ChannelLocator> vec=new Vector<ChannelLocator>();
	/**
	 * Accepts rates inside [min, max] inclusive; the defaults admit any finite rate. A NaN rate
	 * passes both bounds. Refused channels are matched with ChannelLocator equals via
	 * Vector.contains.
	 */
	public boolean accepted(ChannelLocator cl,double sampleRate){

		if(sampleRate < allowMinSampleRate)return false;
		if(sampleRate > allowMaxSampleRate)return false;
		
		if(vec.contains(cl)){
			if(logger.isDebugEnabled())logger.debug("refuse: "+cl);
			return false;
		}
		return true;
	}

	/**
	 * @return Returns the allowMaxSampleRate.
	 */
	public double getAllowMaxSampleRate() {
		return allowMaxSampleRate;
	}

	/**
	 * @return Returns the allowMinSampleRate.
	 */
	public double getAllowMinSampleRate() {
		return allowMinSampleRate;
	}

	/**
	 * @param allowMaxSampleRate The allowMaxSampleRate to set.
	 */
	public void setAllowMaxSampleRate(double allowMaxSampleRate) {
		this.allowMaxSampleRate = allowMaxSampleRate;
	}

	/**
	 * @param allowMinSampleRate The allowMinSampleRate to set.
	 */
	public void setAllowMinSampleRate(double allowMinSampleRate) {
		this.allowMinSampleRate = allowMinSampleRate;
	}

	/**
	 * @param refuseChannel The channelsToRefuse to set.
	 */
	public void setRefuseChannel(ChannelLocator[] refuseChannel) {
		// Replaces the whole refused list. The array itself is kept for the getter, and lookups
		// use vec.
		this.refuseChannel = refuseChannel;
		
		vec.clear();
		for(int i=0;i<refuseChannel.length;i++){
			vec.add(refuseChannel[i]);
		}
	}

	/**
	 * @return Returns the channelsToRefuse.
	 */
	public ChannelLocator[] getRefuseChannel() {
		return refuseChannel;
	}
}
