/*
 * Stand-in for a CSTP server, the centre that CSTP stations (rts.cstp.CSTPProcessor) register with and
 * send their packets to (the real one can't be had). It takes a station's registration (RG, password
 * checked, reply RR with code 0 or -1 and the last sequence number it got from that station), prints
 * every packet it receives (256-byte WC/WT MiniSEED, TI, SI; 64-byte CR) and sends the commands typed
 * on its stdin:
 *   mode N [STA]           send mode: 1 WC, 2 WT+TI+SI, 3 TI+SI
 *   ratio R [STA]          STA/LTA trigger ratio, e.g. 2.5
 *   span START LEN [STA]   kept continuous waveform from START for LEN seconds
 *   ttime START END [STA]  kept continuous waveform from START to END
 *   list                   registered stations
 * START/END: epoch seconds or UTC date-time like 2024-05-01T10:00:00. STA (NET.STA) picks one station,
 * else the command goes to all. Usage: CstpServer [port [password]]   (default 1973; no password: any)
 */
package standin;

import cn.org.ralrivel.sss.port.cstp.CtlCommandPacket;
import cn.org.ralrivel.sss.port.cstp.CtlRspPacket;
import cn.org.ralrivel.sss.port.cstp.ModeCtlPacket;
import cn.org.ralrivel.sss.port.cstp.RegPacket;
import cn.org.ralrivel.sss.port.cstp.RegRspPacket;
import cn.org.ralrivel.sss.port.cstp.StatusInfoPacket;
import cn.org.ralrivel.sss.port.cstp.TriggerCtlPacket;
import cn.org.ralrivel.sss.port.cstp.TriggerInfoPacket;
import cn.org.ralrivel.sss.port.cstp.TriggerTimeCtlPacket;
import cn.org.ralrivel.sss.port.cstp.WaveSpanPacket;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CstpServer {

	private static final Map<String, Integer> latest = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, OutputStream> stations = new ConcurrentHashMap<String, OutputStream>();
	private static int cmdSn = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1973;
		String password = args.length > 1 ? args[1] : null;
		ServerSocket ss = new ServerSocket(port);
		log("CSTP server stand-in listening on port " + port);
		Thread cmd = new Thread(CstpServer::commands, "stdin");
		cmd.setDaemon(true);
		cmd.start();
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> session(s, password)).start();
		}
	}

	private static void session(Socket s, String password) {
		String id = null;
		OutputStream out = null;
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = s.getOutputStream();
			byte[] b = new byte[256];
			in.readFully(b, 0, RegPacket.LENGTH);
			RegPacket rp = RegPacket.parse(ByteBuffer.wrap(b));
			boolean ok = b[0] == 'R' && b[1] == 'G' && (password == null || password.equals(rp.passwd32));
			id = rp.stationId8;
			log(s.getRemoteSocketAddress() + " " + rp + (ok ? ": accepted" : ": refused, wrong password"));
			int sn = ok ? latest.getOrDefault(id, -1) : -1;
			synchronized (out) {
				out.write(new RegRspPacket(id, (short) (ok ? 0 : -1), sn).toBytes());
			}
			if (!ok)
				return;
			stations.put(id, out);
			while (true) {
				in.readFully(b, 0, 2);
				String tag = new String(b, 0, 2, StandardCharsets.US_ASCII);
				in.readFully(b, 2, (tag.equals("CR") ? CtlRspPacket.LENGTH : 256) - 2);
				ByteBuffer bb = ByteBuffer.wrap(b);
				if (tag.equals("CR")) {
					log(CtlRspPacket.parse(bb).toString());
					continue;
				}
				latest.merge(id, bb.getInt(2), Math::max);
				if (tag.equals("TI"))
					log(TriggerInfoPacket.parse(bb).toString());
				else if (tag.equals("SI"))
					log(StatusInfoPacket.parse(bb).toString());
				else if (tag.equals("WC") || tag.equals("WT"))
					log(tag + " sn=" + bb.getInt(2) + " " + miniSeed(bb));
				else
					log(id + ": unknown packet " + tag);
			}
		} catch (IOException e) {
			log(id + " disconnected: " + e);
		} finally {
			if (id != null)
				stations.remove(id, out);
		}
	}

	/** Key fields of the MiniSEED header (big-endian) after the tag and sequence number. */
	private static String miniSeed(ByteBuffer bb) {
		String a = new String(bb.array(), 8, 12, StandardCharsets.US_ASCII);
		int f = bb.getShort(32);
		int m = bb.getShort(34);
		double rate = f == 0 ? 0 : f > 0 ? f : -1.0 / f;
		rate = m > 0 ? rate * m : m < 0 ? -rate / m : rate;
		return String.format("%s.%s.%s.%s %d-%03d %02d:%02d:%02d.%04d %d samples at %.1f Hz", a.substring(10, 12).trim(),
				a.substring(0, 5).trim(), a.substring(5, 7).trim(), a.substring(7, 10).trim(), bb.getShort(20),
				bb.getShort(22), bb.get(24), bb.get(25), bb.get(26), bb.getShort(28), bb.getShort(30), rate);
	}

	private static void commands() {
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				String[] w = line.trim().split("\\s+");
				try {
					command(w);
				} catch (RuntimeException e) {
					log("bad command '" + line + "': " + e);
				}
			}
		} catch (IOException e) {
			log("stdin: " + e);
		}
	}

	private static void command(String[] w) {
		int nargs;
		switch (w[0]) {
		case "list":
			log("stations: " + stations.keySet() + ", last sequence numbers: " + latest);
			return;
		case "mode":
		case "ratio":
			nargs = 2;
			break;
		case "span":
		case "ttime":
			nargs = 3;
			break;
		default:
			throw new IllegalArgumentException("mode N | ratio R | span START LEN | ttime START END [STA] | list");
		}
		for (Map.Entry<String, OutputStream> e : stations.entrySet()) {
			String id = e.getKey();
			if (w.length > nargs && !w[nargs].equals(id))
				continue;
			CtlCommandPacket c;
			int sn = ++cmdSn;
			if (w[0].equals("mode"))
				c = new ModeCtlPacket(sn, id, Short.parseShort(w[1]));
			else if (w[0].equals("ratio"))
				c = new TriggerCtlPacket(sn, id, (short) Math.round(Double.parseDouble(w[1]) * 100));
			else if (w[0].equals("span"))
				c = new WaveSpanPacket(sn, id, time(w[1]), Integer.parseInt(w[2]));
			else
				c = new TriggerTimeCtlPacket(sn, id, time(w[1]), time(w[2]));
			try {
				OutputStream out = e.getValue();
				synchronized (out) {
					out.write(c.toBytes());
					out.flush();
				}
				log("sent " + w[0] + " command sn=" + sn + " to " + id);
			} catch (IOException ex) {
				log(id + ": " + ex);
			}
		}
	}

	private static int time(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : (int) LocalDateTime.parse(s).toEpochSecond(ZoneOffset.UTC);
	}

	private static void log(String s) {
		System.out.println(LocalDateTime.now(ZoneOffset.UTC).withNano(0) + " " + s);
	}
}
