/*
 * Stand-in for the archive waveform server that cn.org.ralrivel.jopens.wfpool.ArchiveWaveClient asks
 * (the real one can't be had). Loads the MiniSEED records of the files given (folders: every file in
 * them) and answers GET <any path>?net=&sta=&loc=&cha=&start=&end= (ISO-8601 times) with the records
 * of that channel overlapping [start, end), in time order; 204 when there are none.
 * Usage: ArchiveWaveServer <port> <file or folder>...
 */
package standin;

import cn.org.ralrivel.seis.ChannelLocator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveWaveServer {

	private final List<GenericMiniSeedRecord> records = new ArrayList<>();

	public ArchiveWaveServer(String... files) throws Exception {
		for (String f : files) {
			File file = new File(f);
			File[] list = file.isDirectory() ? file.listFiles() : new File[] { file };
			for (File one : list)
				if (one.isFile())
					load(Files.readAllBytes(one.toPath()));
		}
		records.sort(Comparator.comparing(GenericMiniSeedRecord::getStartTime));
	}

	private void load(byte[] b) {
		for (int off = 0; off < b.length;) {
			int len = GenericMiniSeedRecord.getRecordLength(b, off);
			if (len <= 0)
				return;
			GenericMiniSeedRecord r = GenericMiniSeedRecord.buildMiniSeedRecord(Arrays.copyOfRange(b, off, off + len));
			if (r != null)
				records.add(r);
			off += len;
		}
	}

	public HttpServer start(int port) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::answer);
		http.start();
		return http;
	}

	private void answer(HttpExchange ex) {
		try {
			Map<String, String> q = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : (query == null ? "" : query).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
			String key = new ChannelLocator(q.get("net"), q.get("sta"), q.get("loc"), q.get("cha")).toString();
			long start = Instant.parse(q.get("start")).toEpochMilli(), end = Instant.parse(q.get("end")).toEpochMilli();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n = 0;
			for (GenericMiniSeedRecord r : records) {
				String rk = new ChannelLocator(r.getNetwork(), r.getStation(), r.getLocID(), r.getChannel()).toString();
				if (rk.equals(key) && r.getStartTime().getTime() < end && r.getEndTime().getTime() > start) {
					out.write(r.getBytes());
					n++;
				}
			}
			System.out.println("request " + key + " " + q.get("start") + " - " + q.get("end") + ": " + n + " records");
			ex.sendResponseHeaders(n == 0 ? 204 : 200, n == 0 ? -1 : out.size());
			if (n > 0)
				out.writeTo(ex.getResponseBody());
		} catch (Exception e) {
			System.out.println("bad request " + ex.getRequestURI() + ": " + e);
			try {
				ex.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		}
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: ArchiveWaveServer <port> <MiniSEED file or folder>...");
			System.exit(2);
		}
		ArchiveWaveServer s = new ArchiveWaveServer(Arrays.copyOfRange(args, 1, args.length));
		s.start(Integer.parseInt(args[0]));
		System.out.println("archive waveform server stand-in on port " + args[0] + ", " + s.records.size() + " records");
	}
}
