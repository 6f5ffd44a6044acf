/*
 * Serves waveform windows for a channel by delegating to a TimeWindow. It also assembles
 * three-component sample matrices calibrated with factors from an EvtData, and both are injected
 * through setters.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.TimeWindow;

import edu.iris.miniseedutils.steim.MiniSeedRecordDouble;

public class RingBuffer{
	private TimeWindow timeWindow;
	private EvtData evt;

	/**
	 * The int length is added to start to form the window end.
	 */
	public MiniSeedRecordDouble getTimeWindow(ChannelLocator cl, double start, int length) {
		return getTimeWindow(cl, start, start+length);
	}
	
	public MiniSeedRecordDouble getTimeWindow(ChannelLocator cl, double start, double end) {
		return timeWindow.getTimeWindow(cl, start, end);
	}

	public double[][] getThreeCompData(ChannelLocator cl, double start, double end) {
		String net = cl.getNetCode();
		String sta = cl.getStationCode();
		String locId = cl.getLocID();
		String chan = cl.getChanCode();
		if(chan.length()!=3)
			throw new IllegalArgumentException(cl + ": Channel code mulst be 3 chars.");
		// The last character of the channel code is replaced by N, E and Z, so "BHZ" fetches BHN,
		// BHE and BHZ. If any of the three windows is missing, the method returns null.
		String cha2 = chan.substring(0, 2);
		MiniSeedRecordDouble[] NEZ = new MiniSeedRecordDouble[3];
		NEZ[0] = getTimeWindow(new ChannelLocator(net, sta, locId, cha2+"N"), start, end);
		NEZ[1] = getTimeWindow(new ChannelLocator(net, sta, locId, cha2+"E"), start, end);
		NEZ[2] = getTimeWindow(new ChannelLocator(net, sta, locId, cha2+"Z"), start, end);

		if(NEZ[0] == null || NEZ[1] == null || NEZ[2] == null)
			return null;
		
		// Each row is one sample with columns N, E and Z. The count comes from the N window, and
		// each raw value is divided by its channel's calibration factor.
		int nsamp = NEZ[0].getNumSamples();
		double[][] nez = new double[nsamp][3];
				
		for(int j=0; j<3; j++){
			int chn = evt.getChanOrder(new ChannelLocator(net, sta, locId, cha2+"NEZ".charAt(j)));
			double factor = evt.getCalibFactor(chn);
			double[] data = NEZ[j].getData();
			for(int p=0; p<nsamp; p++)
				nez[p][j] = data[p]/factor;
		}
		
		return nez;
	}

	public EvtData getEvt() {
		return evt;
	}

	public void setEvt(EvtData evt) {
		this.evt = evt;
	}

	public TimeWindow getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(TimeWindow timeWindow) {
		this.timeWindow = timeWindow;
	}

}
