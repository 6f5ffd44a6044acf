package cn.org.ralrivel.seis.evtformat;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.Phase;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.seis.location.TauPToolkit;
import cn.org.ralrivel.seis.picker.FilterPicker5;
import cn.org.ralrivel.seis.picker.PickData;
import cn.org.ralrivel.signal.Numeric;

import com.nr.Complex;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A set of channels (0..getTCN()-1), each a TimeSeries: codes, sample rate, station location,
 * calibration in counts per µm/s, response, samples (NaN in gaps) and phases.
 */
public class EvtData {

	/** The event the programs work on now (origin time, lat, lon, depth for theoretical phases). */
	public static SourceParam source = new SourceParam();

	private static final Map<String, TauPToolkit> tauP = new HashMap<String, TauPToolkit>();

	protected List<TimeSeries> series = new ArrayList<TimeSeries>();

	/** Reads a SEED volume or MiniSEED file; null when it can't be read or holds no channel. */
	public static EvtData readEvtData(String fileName) {
		SeedVolume v = new SeedVolume();
		return v.readEvtFile(fileName) ? v : null;
	}

	/**
	 * RMS of the len samples from offset over the RMS of the len samples before it, each about its
	 * own mean (windows clipped to the data, NaN skipped); 0 when either window is empty or silent.
	 */
	public static double signal_noise_ratio(double[] data, int offset, int len) {
		if (data == null)
			return 0;
		double s = rms(data, offset, offset + len), n = rms(data, offset - len, offset);
		return s > 0 && n > 0 ? s / n : 0;
	}

	private static double rms(double[] d, int from, int to) {
		double sum = 0, sum2 = 0;
		int k = 0;
		for (int i = Math.max(0, from); i < Math.min(d.length, to); i++) {
			if (!Double.isNaN(d[i])) {
				sum += d[i];
				sum2 += d[i] * d[i];
				k++;
			}
		}
		return k == 0 ? 0 : Math.sqrt(Math.max(0, sum2 / k - (sum / k) * (sum / k)));
	}

	public int getTCN() {
		return series.size();
	}

	/** Number of stations. */
	public int getTSN() {
		return getAllNetStation().length;
	}

	/** The stations as "NET/STA", in channel order. */
	public String[] getAllNetStation() {
		Set<String> s = new LinkedHashSet<String>();
		for (TimeSeries t : series)
			s.add(t.cl.getNetCode() + "/" + t.cl.getStationCode());
		return s.toArray(new String[0]);
	}

	public TimeSeries getTimeSeries(int ch) {
		return series.get(ch);
	}

	/** Replaces the channels; indices then refer to the new list. */
	public void setTimeSeries(List<TimeSeries> l) {
		series = new ArrayList<TimeSeries>(l);
	}

	public ChannelLocator getChannelLocator(int ch) {
		return series.get(ch).cl;
	}

	public String getNetworkCode(int ch) {
		return series.get(ch).cl.getNetCode();
	}

	public String getStationCode(int ch) {
		return series.get(ch).cl.getStationCode();
	}

	public String getChannelCode(int ch) {
		return series.get(ch).cl.getChanCode();
	}

	public Location getStationLocation(int ch) {
		return series.get(ch).location;
	}

	/** Counts per µm/s (per µm/s² for accelerometers): divide counts by it. */
	public double getCalibFactor(int ch) {
		return series.get(ch).calib;
	}

	public double getSampleRate(int ch) {
		return series.get(ch).sampleRate;
	}

	public void setSampleRate(int ch, double sampleRate) {
		series.get(ch).sampleRate = sampleRate;
	}

	/** Poles and zeros in rad/s. */
	public Complex[] getZero(int ch) {
		return series.get(ch).zeros;
	}

	public Complex[] getPole(int ch) {
		return series.get(ch).poles;
	}

	/** A0: the factor that makes the pole-zero response 1 at getCalper(ch) Hz. */
	public double getScaleFactor(int ch) {
		return series.get(ch).a0;
	}

	/** Frequency (Hz) at which A0 normalises the response. */
	public double getCalper(int ch) {
		return series.get(ch).calper;
	}

	/** Index of the channel, or -1. */
	public int getChanOrder(ChannelLocator cl) {
		for (int i = 0; i < series.size(); i++) {
			if (series.get(i).cl.equals(cl))
				return i;
		}
		return -1;
	}

	public int getChanOrder(String net, String sta, String loc, String chan) {
		return getChanOrder(new ChannelLocator(net, sta, loc, chan));
	}

	/** All channels of the station. */
	public int[] getChanOrder(String net, String sta) {
		int[] r = new int[series.size()];
		int n = 0;
		for (int i = 0; i < series.size(); i++) {
			ChannelLocator c = series.get(i).cl;
			if (c.getNetCode().equals(net) && c.getStationCode().equals(sta))
				r[n++] = i;
		}
		return java.util.Arrays.copyOf(r, n);
	}

	/** True when the channel's instrument (same codes up to the last letter) has N, E and Z. */
	public boolean isThreeComp(int ch) {
		ChannelLocator c = series.get(ch).cl;
		String prefix = c.getChanCode().substring(0, c.getChanCode().length() - 1);
		for (String comp : new String[] { "N", "E", "Z" }) {
			if (getChanOrder(c.getNetCode(), c.getStationCode(), c.getLocID(), prefix + comp) < 0)
				return false;
		}
		return true;
	}

	/** Start of the channel's samples. */
	public Date getArrivalTime(int ch) {
		return new Date(Math.round(series.get(ch).start * 1000));
	}

	/** Length of the channel's samples in s. */
	public double getTRL(int ch) {
		TimeSeries t = series.get(ch);
		return t.data == null ? 0 : t.data.length / t.sampleRate;
	}

	/** The samples, null when the channel has none. */
	public double[] getSampData(int ch) {
		return series.get(ch).data;
	}

	/** The channel's own phase list: changes to it change this EvtData. */
	public Vector<Phase> getPhases(int ch) {
		return series.get(ch).phases;
	}

	public void setPhases(int ch, Vector<Phase> v) {
		series.get(ch).phases = v;
	}

	public boolean hasPhase(String net, String sta) {
		for (int ch : getChanOrder(net, sta)) {
			if (!series.get(ch).phases.isEmpty())
				return true;
		}
		return false;
	}

	/** The first phase of that name on any channel of the station, or null. */
	public Phase getPhase(String net, String sta, String phaseName) {
		for (int ch : getChanOrder(net, sta)) {
			for (Phase p : series.get(ch).phases) {
				if (phaseName.equals(p.getPhaseName()))
					return p;
			}
		}
		return null;
	}

	/** Earliest iasp91 travel time (s) of the comma-separated phases, NaN when none arrives. */
	public double getTheoreticTravelTime(String phaseList, double distDeg, double depthKm) {
		double t = Double.NaN;
		for (String ph : phaseList.split(",")) {
			double tt = travelTime("iasp91", new double[] { 0, 0, depthKm }, new double[] { 0, distDeg }, ph.trim());
			if (!(tt >= t))
				t = tt;
		}
		return t;
	}

	private static synchronized double travelTime(String model, double[] src, double[] rcv, String phase) {
		TauPToolkit tk = tauP.get(model);
		if (tk == null) {
			tk = new TauPToolkit();
			tk.setTauModel(model);
			tauP.put(model, tk);
		}
		return tk.calTravelTime(src, rcv, phase);
	}

	/**
	 * Picks P onsets on every channel with samples (FilterPicker5 over the gap-filled trace), adding
	 * each as a phase "P" of type 0 with its SNR over 5 s. onlyFirst: one pick per channel.
	 */
	public void autoPicker(boolean onlyFirst) {
		for (TimeSeries t : series) {
			if (t.data == null || t.sampleRate <= 0)
				continue;
			double[] x = t.data.clone();
			Numeric.linearFillGaps(x);
			FilterPicker5 fp = new FilterPicker5(10.0, 10.0, 10.0, 0.5, 5.0);
			fp.setOnlyOnePick(onlyFirst);
			fp.apply(1.0 / t.sampleRate, x);
			for (PickData pd : fp.getPickData()) {
				double idx = (pd.indices[0] + pd.indices[1]) / 2.0;
				Phase p = newPhase(t, "P", t.start + idx / t.sampleRate);
				p.offset = (int) Math.round(idx);
				p.setPhaType(0);
				p.setSnr(signal_noise_ratio(x, p.offset, (int) (5 * t.sampleRate)));
				t.phases.add(p);
			}
		}
	}

	/**
	 * Adds to each located channel the arrivals of the phases from EvtData.source, with process type
	 * 'T', distance (km) and azimuth. model "IASPEI91" is TauP's iasp91, other names are TauP's.
	 * replace: the channel's earlier theoretical phases are dropped first.
	 */
	public void prepareTheoreticPhases(String model, String[] phases, boolean replace) {
		String m = model.equalsIgnoreCase("IASPEI91") ? "iasp91" : model;
		double[] src = { source.getLat(), source.getLon(), source.getDepth() };
		for (TimeSeries t : series) {
			if (replace) {
				for (Iterator<Phase> it = t.phases.iterator(); it.hasNext();) {
					if (it.next().getProcessType() == 'T')
						it.remove();
				}
			}
			Location l = t.location;
			if (source.getOriginTime() == null || Double.isNaN(l.getLatitude()))
				continue;
			SphereUtil.DELTAI d = SphereUtil.deltai(src[0], src[1], l.getLatitude(), l.getLongtitude());
			for (String ph : phases) {
				double tt = travelTime(m, src, new double[] { l.getLatitude(), l.getLongtitude() }, ph);
				if (Double.isNaN(tt))
					continue;
				Phase p = newPhase(t, ph, source.getOriginTime().getTime() / 1000.0 + tt);
				p.setProcessType('T');
				p.setDistance((float) (d.delta * 111.19));
				p.setAzimuth((float) d.az1);
				t.phases.add(p);
			}
		}
	}

	private static Phase newPhase(TimeSeries t, String name, double time) {
		Phase p = new Phase();
		p.setNetCode(t.cl.getNetCode());
		p.setStationCode(t.cl.getStationCode());
		p.setLocId(t.cl.getLocID());
		p.setChanCode(t.cl.getChanCode());
		p.setPhaseName(name);
		p.setPhaseTime(new Date(Math.round(time * 1000)));
		return p;
	}
}
