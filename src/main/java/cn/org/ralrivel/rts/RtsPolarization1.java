/*
 * Refines a trigger time on three-component channels with a polarization scan, then estimates the
 * source azimuth there. calcTriggerAT loads ring-buffer data into the shared nez field, getPhaseAT
 * picks the sample with the largest eigenvalue ratio, and the results go into the caller's
 * TriggerData. setRingBuf must run before calcTriggerAT.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.pca.Polarization;

import java.util.Date;

import org.apache.log4j.Logger;

public class RtsPolarization1{

	static Logger logger = Logger.getLogger(RtsPolarization1.class);
 
	private EvtData evt;
	private ChannelLocator cl;
	private int chan;
	private int srate;
	private RingBuffer ringBuf;
	Polarization polarization = new Polarization();
	private double nez[][] = null;
	private int winLenP[] = { 200, 50, 10 };
	private int totalSecForCalc = 6;
	private int azimuthWinLen = winLenP[0];

	public static class TriggerAT {
		public long at;
		public double ratio;
	}

	public RtsPolarization1(EvtData evt, ChannelLocator cl, int chan) {
		this.evt = evt;
		this.cl = cl;
		this.chan = chan;
		this.srate = (int) Math.round(evt.getSampleRate(chan));
	}

	/**
	 * Each sample's score is a product over all window lengths: the max eigenvalue of the window
	 * at i divided by that of the window winLen earlier. Returns the best score's absolute index
	 * and puts the score in td.ratio.
	 */
	private int getPhaseAT(int startIdx, int endIdx, int winLen[], TriggerData td) {
		double character[] = new double[endIdx - startIdx + 1];
		for (int i = 0; i < character.length; i++) {
			character[i] = 1;
		}

		for (int i = startIdx; i < endIdx; i++) {
			for (int j = 0; j < winLen.length; j++) {
				polarization.calPolarization(nez, i, winLen[j]);
				character[i - startIdx] *= polarization.getMaxEig();
				polarization.calPolarization(nez, i - winLen[j], winLen[j]);
				character[i - startIdx] /= polarization.getMaxEig();
			}
		}

		int maxIndx = 0;
		for (int i = character.length - 1; i >= 0; i--) {
			if (character[i] > character[maxIndx]) {
				maxIndx = i;
			}
		}
		td.ratio = character[maxIndx];
		return startIdx + maxIndx;
	}

	public void calcTriggerAT(Date on, TriggerData td) {
		if (!evt.isThreeComp(chan)) {
			td.on = on.getTime();
			return;
		}
		// The epoch seconds are truncated to whole seconds, so a trigger at 1000.7 s gives a block
		// from 797 to 1203 s.
		double st_sec = on.getTime() / 1000 - totalSecForCalc / 2 - winLenP[0];
		double ed_sec = on.getTime() / 1000 + totalSecForCalc / 2 + winLenP[0];

		nez = ringBuf.getThreeCompData(cl, st_sec, ed_sec);

		int at = getPhaseAT(winLenP[0]*srate, (winLenP[0] + totalSecForCalc)*srate, winLenP, td);
		// At srate 100, index 20350 adds 203500 ms to a block start of 797 s, giving 1000500 ms.
		td.on = (long) (st_sec * 1000 + at * 1000 / srate);
		
		nez = ringBuf.getThreeCompData(cl, td.on / 1000.,
				td.on / 1000. + azimuthWinLen);
		if (nez != null) {
			polarization.calPolarization(nez, 0, azimuthWinLen);
			td.azimuthAtTriggerTime = (float) polarization.getEQAzi3();			
		} else {
			// -99999 takes the place of an angle when no azimuth block was returned.
			td.azimuthAtTriggerTime = -99999;
		}
	}

	/**
	 * Accepts every station and index; neither argument is read.
	 */
	public boolean isDectectDataAvalid(String stnCode, int workIdx) {
		return true;
	}

	public void setRingBuf(RingBuffer ringBuf) {
		this.ringBuf = ringBuf;
	}
}
