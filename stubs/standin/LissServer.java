/*
 * Stand-in for the LISS/EQIM result-exchange server that LissClient talks to (the real one can't be had).
 * Keeps every result sent to it (STOR), prints what it got, and streams to each retrieving client (RETR)
 * the results of that kind that other connections sent since it connected.
 * Control lines: TYPE BINARY, PASV ON, RTPASV ON, STOR kind, RETR kind, NOOP, QUIT; replies "NNN text".
 * STOR and RETR answer "150 port": the client opens the data connection to that port.
 * Usage: LissServer [port]   (default 7360)
 */
package standin;

import cn.org.ralrivel.sss.message.Result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LissServer {

	private static class Kept {
		final String kind;
		final int session;
		final Result result;

		Kept(String kind, int session, Result result) {
			this.kind = kind;
			this.session = session;
			this.result = result;
		}
	}

	private static final List<Kept> kept = new ArrayList<Kept>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7360;
		ServerSocket ss = new ServerSocket(port);
		log("LISS stand-in listening on port " + port);
		for (int n = 1;; n++) {
			Socket s = ss.accept();
			int id = n;
			new Thread(() -> session(s, id), "liss-" + id).start();
		}
	}

	private static void session(Socket s, int id) {
		int from;
		synchronized (kept) {
			from = kept.size();
		}
		String who = "session " + id + " (" + s.getRemoteSocketAddress() + ")";
		log(who + " connected");
		Socket[] rt = new Socket[1];
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			reply(out, "220 LISS stand-in ready");
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.trim().split("\\s+", 2);
				String cmd = w[0].toUpperCase();
				String arg = w.length > 1 ? w[1] : "";
				log(who + ": " + line);
				switch (cmd) {
				case "TYPE":
					reply(out, arg.equals("BINARY") ? "200 type BINARY" : "504 only BINARY");
					break;
				case "PASV":
				case "RTPASV":
					reply(out, arg.equals("ON") ? "200 passive mode" : "504 only passive mode");
					break;
				case "NOOP":
					reply(out, "200 ok");
					break;
				case "QUIT":
					reply(out, "221 bye");
					return;
				case "STOR":
					try (Socket d = accept(s, out)) {
						reply(out, "226 " + store(d, arg, id) + " result(s) kept");
					} catch (IOException e) {
						reply(out, "451 " + e);
					}
					break;
				case "RETR":
					try {
						Socket d = rt[0] = accept(s, out);
						new Thread(() -> stream(d, arg, id, from), "liss-" + id + "-rt").start();
					} catch (IOException e) {
						reply(out, "425 " + e);
					}
					break;
				default:
					reply(out, "500 unknown command " + cmd);
				}
			}
		} catch (IOException e) {
			log(who + ": " + e);
		} finally {
			try {
				if (rt[0] != null)
					rt[0].close();
			} catch (IOException e) {
			}
			synchronized (kept) {
				kept.notifyAll();
			}
			log(who + " closed");
		}
	}

	/** Opens a data port, names it in a 150 reply and takes the client's connection on it. */
	private static Socket accept(Socket control, PrintWriter out) throws IOException {
		try (ServerSocket ds = new ServerSocket(0, 1, control.getLocalAddress())) {
			ds.setSoTimeout(10000);
			reply(out, "150 " + ds.getLocalPort());
			return ds.accept();
		}
	}

	private static int store(Socket d, String kind, int id) throws IOException {
		BufferedInputStream in = new BufferedInputStream(d.getInputStream());
		int n = 0;
		while (true) {
			in.mark(1);
			if (in.read() < 0)
				return n;
			in.reset();
			Result r = Result.buildResult(in);
			n++;
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("session %d sent %s result: type=0x%x network=%s time=%s size=%d", id, kind,
					r.getType(), r.getNetworkID(),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(r.getMsgTime()), r.getData().length));
			String text = text(r.getData());
			if (text != null)
				sb.append('\n').append(text);
			log(sb.toString());
			synchronized (kept) {
				kept.add(new Kept(kind, id, r));
				kept.notifyAll();
			}
		}
	}

	/** Hands on, in order, every result of this kind kept from index i on that another session sent. */
	private static void stream(Socket d, String kind, int id, int i) {
		try (d) {
			OutputStream out = new BufferedOutputStream(d.getOutputStream());
			while (true) {
				Kept k;
				synchronized (kept) {
					while (i >= kept.size() && !d.isClosed())
						kept.wait();
					if (d.isClosed())
						return;
					k = kept.get(i++);
				}
				if (k.kind.equals(kind) && k.session != id) {
					k.result.write(out);
					log(String.format("session %d: handed on %s result of session %d", id, kind, k.session));
				}
			}
		} catch (IOException | InterruptedException e) {
			log("session " + id + " stream ended: " + e);
		}
	}

	private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([\\w.-]+)[\"']");

	/** The data as text if it decodes cleanly (UTF-8, or the charset an XML declaration names), else null. */
	private static String text(byte[] b) {
		String head = new String(b, 0, Math.min(b.length, 100), StandardCharsets.ISO_8859_1);
		Matcher m = ENCODING.matcher(head);
		try {
			Charset cs = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
			String t = cs.newDecoder().decode(ByteBuffer.wrap(b)).toString();
			for (char c : t.toCharArray())
				if (c < 32 && c != '\n' && c != '\r' && c != '\t')
					return null;
			return t;
		} catch (CharacterCodingException | IllegalArgumentException e) {
			return null;
		}
	}

	private static void reply(PrintWriter out, String line) {
		out.print(line + "\r\n");
		out.flush();
	}

	private static synchronized void log(String s) {
		System.out.println(s);
	}
}
