package cn.org.ralrivel.jopens.wfpool;

import cn.org.ralrivel.seis.ChannelLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Client of the archive waveform server: a request is an HTTP GET of
 * baseURL?net=..&sta=..&loc=..&cha=..&start=..&end=.. (ISO-8601 UTC times); the answer
 * is the MiniSEED records of that channel overlapping the window (204 when there are none).
 */
public class ArchiveWaveClient {
	static Logger logger = Logger.getLogger(ArchiveWaveClient.class);

	private final String baseURL;
	private HttpURLConnection conn;
	private InputStream in;
	/** bytes of the answer still to come; negative when the server gave no length */
	private long left;
	private boolean first;

	public ArchiveWaveClient(String baseURL) {
		this.baseURL = baseURL;
	}

	/** Requests the records of one channel from start to end; throws when the server can't be reached. */
	public void sendCommand(ChannelLocator cl, Date start, Date end) throws IOException {
		quit();
		URL url = new URL(String.format("%s?net=%s&sta=%s&loc=%s&cha=%s&start=%s&end=%s", baseURL, cl.getNetCode(),
				cl.getStationCode(), cl.getLocID(), cl.getChanCode(), Instant.ofEpochMilli(start.getTime()),
				Instant.ofEpochMilli(end.getTime())));
		conn = (HttpURLConnection) url.openConnection();
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			in = conn.getInputStream();
			left = conn.getContentLengthLong();
		} else if (code != HttpURLConnection.HTTP_NO_CONTENT) {
			logger.warn(cl + ": archive server answered " + code + " " + conn.getResponseMessage());
			quit();
		}
		first = true;
	}

	/**
	 * Appends the bytes that have come at bb's position, blocking until some come. Returns 0 while more
	 * are coming, 1 when the answer is complete (also when there was no data), 2 when it broke off
	 * after some bytes, -1 on an error.
	 */
	public int receive(ByteBuffer bb) {
		if (first) {
			// bytes left from the last request can't belong to this one
			bb.clear();
			first = false;
		}
		if (conn == null)
			return -1;
		if (in == null)
			return 1;
		if (!bb.hasRemaining())
			return 0;
		try {
			byte[] b = new byte[bb.remaining()];
			int n = in.read(b);
			if (n < 0)
				return left <= 0 ? 1 : bb.position() > 0 ? 2 : -1;
			bb.put(b, 0, n);
			left -= n;
			return 0;
		} catch (IOException e) {
			logger.warn("archive server: " + e);
			return bb.position() > 0 ? 2 : -1;
		}
	}

	public void quit() {
		if (conn != null)
			conn.disconnect();
		conn = null;
		in = null;
	}
}
