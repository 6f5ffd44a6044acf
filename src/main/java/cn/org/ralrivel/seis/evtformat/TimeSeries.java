package cn.org.ralrivel.seis.evtformat;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.Phase;

import com.nr.Complex;

import java.util.Vector;

/**
 * One channel of an EvtData: codes, sample rate, station location, calibration (counts per µm/s,
 * per µm/s² for accelerometers), response poles and zeros (rad/s) with the factor A0 that
 * normalises them to 1 at calper Hz, and the samples (NaN in gaps) from start, in epoch seconds.
 */
public class TimeSeries {
	public ChannelLocator cl;
	public double sampleRate;
	public Location location = new Location();
	public double calib = 1.0;
	public Complex[] zeros = new Complex[0];
	public Complex[] poles = new Complex[0];
	public double a0 = 1.0;
	public double calper = 1.0;
	public double start;
	public double[] data;
	public Vector<Phase> phases = new Vector<Phase>();

	public TimeSeries(ChannelLocator cl, double sampleRate) {
		this.cl = cl;
		this.sampleRate = sampleRate;
	}
}
