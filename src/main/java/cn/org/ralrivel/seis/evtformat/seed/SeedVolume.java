package cn.org.ralrivel.seis.evtformat.seed;

import cn.org.ralrivel.io.CommentReader;
import cn.org.ralrivel.jopens.entity.seed.Channel;
import cn.org.ralrivel.jopens.entity.seed.Dataless;
import cn.org.ralrivel.jopens.entity.seed.Response;
import cn.org.ralrivel.jopens.entity.seed.Station;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.Location;
import cn.org.ralrivel.seis.evtformat.TimeSeries;
import cn.org.ralrivel.signal.FFTFilter;
import cn.org.ralrivel.signal.seismograph.Transfer;
import cn.org.ralrivel.util.PropsUtil;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Channels read from a SEED volume or MiniSEED file, or from a plugin (readEvtFile("")): with no
 * plugin, the channels of the station file. Coordinates, calibration and response come from the
 * volume's control headers when it has them, else from the station file, a line per channel:
 * "NET.STA.LOC.CHN lat lon elevation(m) gain(counts per µm/s) [SAC pole-zero file [its norm. Hz]]",
 * the pole-zero file's name taken from the station file's folder.
 */
public class SeedVolume extends EvtData {
	static Logger logger = Logger.getLogger(SeedVolume.class);

	private SeedVolumePlugin seedVolumePlugin;
	private String stationFile = new File(PropsUtil.getPath("rts", "cfg"), "stations.txt").getPath();
	private boolean cleanNodataChannel = false;
	private boolean uniTime = false;
	private Date spanStart, spanEnd;
	private Pattern[][] filter = new Pattern[4][];
	private Map<TimeSeries, List<MiniSeedRecord>> records = new HashMap<TimeSeries, List<MiniSeedRecord>>();

	/**
	 * Reads the file (a SEED volume or MiniSEED records), or with "" the plugin's source; true when
	 * at least one channel was read.
	 */
	public boolean readEvtFile(String name) {
		series = new ArrayList<TimeSeries>();
		records.clear();
		Dataless dl = null;
		boolean ok;
		if (name == null || name.isEmpty()) {
			ok = seedVolumePlugin == null ? readStationFile(true) : seedVolumePlugin.read(this);
		} else {
			try {
				byte[] b = Files.readAllBytes(new File(name).toPath());
				dl = readSeed(b);
				ok = true;
			} catch (IOException e) {
				logger.warn(name + ": " + e.getMessage());
				ok = false;
			}
		}
		assemble();
		if (dl != null)
			applyDataless(dl);
		else if (seedVolumePlugin != null || !(name == null || name.isEmpty()))
			readStationFile(false);
		return ok && getTCN() > 0;
	}

	/** Adds a channel the filter lets through (once). */
	public void addChannel(ChannelLocator cl, double sampleRate) {
		if (getChanOrder(cl) < 0 && accept(cl))
			series.add(new TimeSeries(cl, sampleRate));
	}

	/** Adds a record to its channel (added first if new and let through). */
	public void addRecord(MiniSeedRecord m) {
		ChannelLocator cl = new ChannelLocator(m.getNetwork(), m.getStation(), m.getLocID(), m.getChannel());
		addChannel(cl, m.getSampleRate());
		int ch = getChanOrder(cl);
		if (ch >= 0)
			records.computeIfAbsent(getTimeSeries(ch), k -> new ArrayList<MiniSeedRecord>()).add(m);
	}

	private boolean accept(ChannelLocator cl) {
		String[] codes = { cl.getNetCode(), cl.getStationCode(), cl.getLocID(), cl.getChanCode() };
		for (int i = 0; i < 4; i++) {
			if (filter[i] == null)
				continue;
			boolean any = false;
			for (Pattern p : filter[i])
				any |= p.matcher(codes[i]).matches();
			if (!any)
				return false;
		}
		return true;
	}

	/** Data records of the bytes to addRecord; the volume's control headers, or null when none. */
	private Dataless readSeed(byte[] b) {
		Dataless dl = null;
		int recLen = 4096;
		if (b.length > 21 && b[6] == 'V') {
			try {
				recLen = 1 << Integer.parseInt(new String(b, 19, 2, StandardCharsets.US_ASCII).trim());
				dl = new Dataless();
				dl.readSeedVolumeDataless(new PushbackInputStream(new ByteArrayInputStream(b)));
			} catch (IOException | RuntimeException e) {
				logger.warn("Control headers not read: " + e.getMessage());
				dl = null;
			}
		}
		for (int off = 0; off + 48 <= b.length;) {
			int len = "DRQM".indexOf(b[off + 6]) < 0 ? -1 : GenericMiniSeedRecord.getRecordLength(b, off);
			if (len <= 0) {
				off += recLen;
				continue;
			}
			GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(Arrays.copyOfRange(b, off, off + len));
			if (g != null)
				addRecord(MiniSeedRecord.build(g));
			off += len;
		}
		return dl;
	}

	/**
	 * Joins each channel's records into its samples (NaN in gaps), cuts them to the time span and,
	 * with uniTime, to the latest channel start; with cleanNodataChannel drops channels left empty.
	 */
	private void assemble() {
		for (Map.Entry<TimeSeries, List<MiniSeedRecord>> e : records.entrySet()) {
			TimeSeries t = e.getKey();
			List<MiniSeedRecord> l = e.getValue();
			l.sort(Comparator.comparingDouble(MiniSeedRecord::getStartTime));
			t.start = l.get(0).getStartTime();
			double end = t.start;
			for (MiniSeedRecord m : l)
				end = Math.max(end, m.getEndTime());
			double[] d = new double[(int) Math.round((end - t.start) * t.sampleRate)];
			Arrays.fill(d, Double.NaN);
			for (MiniSeedRecord m : l) {
				int k = (int) Math.round((m.getStartTime() - t.start) * t.sampleRate);
				for (int i = 0; i < m.getNumSamples() && k + i < d.length; i++)
					d[k + i] = m.getData()[i];
			}
			t.data = d;
			if (spanStart != null)
				cut(t, spanStart.getTime() / 1000.0);
			if (spanEnd != null && t.data != null)
				t.data = Arrays.copyOf(t.data, (int) Math.max(0, Math.min(t.data.length,
						Math.round((spanEnd.getTime() / 1000.0 - t.start) * t.sampleRate))));
			if (t.data != null && t.data.length == 0)
				t.data = null;
		}
		records.clear();
		if (uniTime) {
			double latest = Double.NEGATIVE_INFINITY;
			for (TimeSeries t : series) {
				if (t.data != null)
					latest = Math.max(latest, t.start);
			}
			for (TimeSeries t : series)
				cut(t, latest);
		}
		if (cleanNodataChannel)
			series.removeIf(t -> t.data == null);
	}

	private static void cut(TimeSeries t, double from) {
		if (t.data == null || from <= t.start)
			return;
		int i0 = (int) Math.round((from - t.start) * t.sampleRate);
		t.data = i0 >= t.data.length ? null : Arrays.copyOfRange(t.data, i0, t.data.length);
		t.start += i0 / t.sampleRate;
	}

	/** Coordinates (blockette 52) and stage-0 sensitivity (blockette 58, counts per m/s). */
	private void applyDataless(Dataless dl) {
		for (Station s : dl.getSeedConfig().getStation()) {
			for (Channel c : s.getChannel()) {
				int ch = getChanOrder(new ChannelLocator(s.getBlockette050().getNetworkCode(),
						s.getBlockette050().getStation(), c.getBlockette052().getLocation(),
						c.getBlockette052().getChannel()));
				if (ch < 0)
					continue;
				TimeSeries t = getTimeSeries(ch);
				t.location = new Location(c.getBlockette052().getLatitude(), c.getBlockette052().getLongitude(),
						c.getBlockette052().getElevation() / 1000.0);
				Response r = c.findResponse(0);
				if (r != null && r.getBlockette058() != null)
					t.calib = r.getBlockette058().getSensitivity() / 1e6;
			}
		}
	}

	/** Sets what the station file says of the channels; with add, its channels are added first. */
	private boolean readStationFile(boolean add) {
		File f = new File(stationFile);
		Map<ChannelLocator, Boolean> seen = new HashMap<ChannelLocator, Boolean>();
		try (CommentReader r = new CommentReader(new FileReader(f))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] w = line.trim().split("\\s+");
				ChannelLocator cl = ChannelLocator.parse(w[0]);
				if (add)
					addChannel(cl, 0);
				int ch = getChanOrder(cl);
				if (ch < 0)
					continue;
				TimeSeries t = getTimeSeries(ch);
				t.location = new Location(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
						Double.parseDouble(w[3]) / 1000.0);
				t.calib = Double.parseDouble(w[4]);
				if (w.length > 5) {
					Transfer.ResponseStruct rs = new Transfer.ResponseStruct();
					if (Transfer.readSacPZ(new File(f.getParentFile(), w[5]).getPath(), rs) == 0) {
						t.zeros = rs.zeros;
						t.poles = rs.poles;
						t.calper = w.length > 6 ? Double.parseDouble(w[6]) : 1.0;
						t.a0 = 1.0 / FFTFilter.normalf(t.zeros, t.poles, 1.0, t.calper);
					} else
						logger.warn(f + ": " + w[5] + " not read");
				}
				seen.put(cl, true);
			}
		} catch (IOException | RuntimeException e) {
			logger.warn("Station file " + f + ": " + e);
			return false;
		}
		for (TimeSeries t : series) {
			if (!seen.containsKey(t.cl))
				logger.warn(t.cl + " is not in " + f + ": gain 1, location unknown");
		}
		return true;
	}

	public SeedVolumePlugin getSeedVolumePlugin() {
		return seedVolumePlugin;
	}

	public void setSeedVolumePlugin(SeedVolumePlugin seedVolumePlugin) {
		this.seedVolumePlugin = seedVolumePlugin;
	}

	public void setStationFile(String stationFile) {
		this.stationFile = stationFile;
	}

	public void setCleanNodataChannel(boolean cleanNodataChannel) {
		this.cleanNodataChannel = cleanNodataChannel;
	}

	/** Common start for all channels: each is cut to the latest channel start. */
	public void setUniTime(boolean uniTime) {
		this.uniTime = uniTime;
	}

	public void setTimeSpan(Date start, Date end) {
		spanStart = start;
		spanEnd = end;
	}

	public void cleanTimeSpan() {
		setTimeSpan(null, null);
	}

	/**
	 * Regular expressions (matching the whole code) for network, station, location and channel; a
	 * null array lets every code through. The last two are not used.
	 */
	public void setChannelFilter(String[] netRe, String[] staRe, String[] locRe, String[] chanRe, String[] x5,
			String[] x6) {
		String[][] re = { netRe, staRe, locRe, chanRe };
		for (int i = 0; i < 4; i++) {
			if (re[i] == null) {
				filter[i] = null;
				continue;
			}
			filter[i] = new Pattern[re[i].length];
			for (int j = 0; j < re[i].length; j++)
				filter[i][j] = Pattern.compile(re[i][j]);
		}
	}
}
