/*
 * Fills a SeedVolume from the archive waveform server. read takes the channels listed in the
 * station file and lets the volume add each one, which its filter may refuse. For each added
 * channel it requests MiniSEED bytes from the server and passes the records to the volume one by
 * one. setSource must give a start first; cleanUpSource clears it, and read then returns false.
 */
package cn.org.ralrivel.seis.evtformat.seed;

import cn.org.ralrivel.io.CommentReader;
import cn.org.ralrivel.jopens.wfpool.ArchiveWaveClient;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.util.PropsUtil;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The archive waveform server (ArchiveWaveClient at baseURL) as a source: each channel of the
 * station file that the volume's filter lets through is asked for the span, from prefetch seconds
 * before its start; the volume then takes its metadata from that station file too.
 */
public class ArchiveSeedVolumePlugin implements SeedVolumePlugin {
	static Logger logger = Logger.getLogger(ArchiveSeedVolumePlugin.class);

	private String baseURL;
	private String stationFile = new File(PropsUtil.getPath("rts", "cfg"), "stations.txt").getPath();
	private Date start, end;
	private int preFetch;

	public void cleanUpSource() {
		start = end = null;
	}

	public void setSource(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public void setPreFetchSize(int seconds) {
		preFetch = seconds;
	}

	public boolean read(SeedVolume v) {
		if (start == null)
			return false;
		v.setStationFile(stationFile);
		// The span runs from preFetch seconds before start to end, or to now when end is open;
		// with start 10:00:00 and preFetch 30, the request begins at 09:59:30.
		Date from = new Date(start.getTime() - preFetch * 1000L), to = end == null ? new Date() : end;
		ArchiveWaveClient c = new ArchiveWaveClient(baseURL);
		try (CommentReader r = new CommentReader(new FileReader(stationFile))) {
			for (String line; (line = r.readLine()) != null;) {
				ChannelLocator cl = ChannelLocator.parse(line.trim().split("\\s+")[0]);
				// Rate 0 marks the rate as unknown; fetch later takes it from the first record
				// received.
				v.addChannel(cl, 0);
				int ch = v.getChanOrder(cl);
				if (ch >= 0)
					fetch(c, v, ch, from, to);
			}
		} catch (IOException e) {
			logger.error("archive " + baseURL + ": " + e.getMessage());
			return false;
		} finally {
			c.quit();
		}
		return true;
	}

	/** The channel's records from the server to v; its sample rate from the first. */
	private static void fetch(ArchiveWaveClient c, SeedVolume v, int ch, Date from, Date to) throws IOException {
		ChannelLocator cl = v.getChannelLocator(ch);
		c.sendCommand(cl, from, to);
		ByteBuffer bb = ByteBuffer.allocate(1 << 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int rc;
		// receive returns 0 while more bytes follow. Each filled chunk of the 64 KiB buffer is
		// copied out, and any other code ends the loop.
		do {
			rc = c.receive(bb);
			out.write(bb.array(), 0, bb.position());
			bb.clear();
		} while (rc == 0);
		if (rc == -1)
			logger.warn(cl + ": archive server error");
		byte[] b = out.toByteArray();
		// Records are split by the length in each header. Splitting stops once fewer than 48 bytes
		// remain, a length is unreadable, or a record would run past the end.
		for (int off = 0, len; off + 48 <= b.length && (len = GenericMiniSeedRecord.getRecordLength(b, off)) > 0
				&& off + len <= b.length; off += len) {
			GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(Arrays.copyOfRange(b, off, off + len));
			if (g == null)
				continue;
			MiniSeedRecord m = MiniSeedRecord.build(g);
			if (v.getSampleRate(ch) == 0)
				v.setSampleRate(ch, m.getSampleRate());
			v.addRecord(m);
		}
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public void setStationFile(String stationFile) {
		this.stationFile = stationFile;
	}
}
