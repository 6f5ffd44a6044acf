/*
 * Contract for components that are fed miniSEED records and send online picks for a channel.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

public interface Detector {
	public void feed(MiniSeedRecord msr);
	public void sendOnlinePick(ChannelLocator channelLocator,int index,double max);	
}
