/*
 * Stand-in for the seismic stream server that cn.org.ralrivel.sss.port.SSSPort and
 * cn.org.ralrivel.sss.client.SSSClient talk to (not to be had here). It serves the records of the
 * MiniSEED files it is given in time order, paced as a live stream: a record goes out when its
 * last sample is due, counted from the moment the first client asks for data. With -now each
 * record's start time is moved by the same amount so that the stream runs at the present time.
 * TCP, one command line per request:
 *   DATA        from then on every record served, as a 4-byte big-endian length and the record
 *   CHANNELS    "NET.STA.LOC.CHN rate" for each channel in the files, then "END"
 *   STATUS n    "NET/STA 1" for a station served within the last n seconds, else "NET/STA 0"; "END"
 * Usage: standin.SssServer [-port n] [-now] file...   (port 16000 by default)
 */
package standin;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;
import edu.sc.seis.seisFile.mseed.Btime;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SssServer {

	private static class Rec {
		byte[] bytes;
		MiniSeedRecord m;
	}

	private final List<Rec> recs = new ArrayList<Rec>();
	private final Map<String, Double> channels = new TreeMap<String, Double>();
	private final Map<String, Long> served = new ConcurrentHashMap<String, Long>();
	private final List<DataOutputStream> clients = new CopyOnWriteArrayList<DataOutputStream>();
	private final ServerSocket server;
	private final boolean now;
	private Thread pump;

	public SssServer(int port, boolean now, List<String> files) throws IOException {
		this.now = now;
		for (String f : files) {
			byte[] b = Files.readAllBytes(Paths.get(f));
			for (int off = 0; off < b.length;) {
				int len = GenericMiniSeedRecord.getRecordLength(b, off);
				if (len <= 0)
					throw new IOException(f + ": no MiniSEED record at byte " + off);
				Rec r = new Rec();
				r.bytes = Arrays.copyOfRange(b, off, off + len);
				r.m = MiniSeedRecord.build(GenericMiniSeedRecord.buildMiniSeedRecord(r.bytes));
				recs.add(r);
				channels.put(r.m.getChannelLocatorKey(), r.m.getSampleRate());
				served.putIfAbsent(r.m.getNetwork() + "/" + r.m.getStation(), 0L);
				off += len;
			}
		}
		recs.sort(Comparator.comparingDouble((Rec r) -> r.m.getEndTime()));
		server = new ServerSocket(port);
		new Thread(this::accept, "SssServer accept").start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		if (pump != null)
			pump.interrupt();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "SssServer " + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
			PrintWriter out = new PrintWriter(s.getOutputStream());
			for (String line; (line = in.readLine()) != null;) {
				String[] cmd = line.trim().split("\\s+");
				if (cmd[0].equals("DATA")) {
					clients.add(new DataOutputStream(s.getOutputStream()));
					startPump();
					while (in.readLine() != null)
						;
					return;
				} else if (cmd[0].equals("CHANNELS")) {
					for (Map.Entry<String, Double> c : channels.entrySet())
						out.println(c.getKey() + " " + c.getValue());
				} else if (cmd[0].equals("STATUS")) {
					long since = System.currentTimeMillis() - 1000L * Integer.parseInt(cmd[1]);
					for (Map.Entry<String, Long> st : new TreeMap<String, Long>(served).entrySet())
						out.println(st.getKey() + (st.getValue() > since ? " 1" : " 0"));
				}
				out.println("END");
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			System.err.println(s.getRemoteSocketAddress() + ": " + e);
		}
	}

	private synchronized void startPump() {
		if (pump != null)
			return;
		pump = new Thread(this::pump, "SssServer pump");
		pump.setDaemon(true);
		pump.start();
	}

	private void pump() {
		long wall0 = System.currentTimeMillis();
		double t0 = recs.isEmpty() ? 0 : recs.get(0).m.getStartTime();
		long shift = now ? wall0 - Math.round(t0 * 1000) : 0;
		try {
			for (Rec r : recs) {
				long due = wall0 + Math.round((r.m.getEndTime() - t0) * 1000);
				for (long wait; (wait = due - System.currentTimeMillis()) > 0;)
					Thread.sleep(wait);
				byte[] b = r.bytes;
				if (shift != 0) {
					b = b.clone();
					byte[] t = new Btime(new Btime(b, 20).toInstant().plusMillis(shift)).getAsBytes();
					System.arraycopy(t, 0, b, 20, t.length);
				}
				for (DataOutputStream c : clients) {
					try {
						c.writeInt(b.length);
						c.write(b);
						c.flush();
					} catch (IOException e) {
						clients.remove(c);
					}
				}
				served.put(r.m.getNetwork() + "/" + r.m.getStation(), System.currentTimeMillis());
			}
			System.out.println("All " + recs.size() + " records served");
		} catch (InterruptedException e) {
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 16000;
		boolean now = false;
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("-now"))
				now = true;
			else
				files.add(args[i]);
		}
		if (files.isEmpty()) {
			System.err.println("Usage: standin.SssServer [-port n] [-now] file...");
			System.exit(1);
		}
		SssServer s = new SssServer(port, now, files);
		System.out.println("Serving " + s.recs.size() + " records of " + s.channels.size() + " channels on port "
				+ s.getPort() + (now ? ", times moved to now" : ""));
	}
}
