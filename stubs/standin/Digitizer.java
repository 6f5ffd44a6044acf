/*
 * Stand-in for the digitizer (DAS) that CSTP reads through sss.port.wu.WuClient/WuPort (the device
 * can't be had here). It plays a text file of samples as live data: one line per sample, one
 * whitespace-separated integer column per channel ('#' starts a comment), looped for ever; the i-th
 * channel a client asks for gets column i (modulo the number of columns). Time runs from the start of
 * the stand-in, on whole seconds, speed times as fast as the clock. A client sends its channel
 * descriptions "key=NET/STA/LOC/C1:C2:C3", one a line, then an empty line; it then gets, from the
 * current second on, one block a second: a line per channel "NET/STA/LOC/CHN sec ns rate flag s1 s2 ..."
 * (rate samples, flag 0), then an empty line.
 * Usage: Digitizer [port [file [rate [speed]]]]   (default 5000, das.txt, 100 Hz, 1)
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Digitizer {

	private static int[][] samples;
	private static int rate;
	private static double speed;
	private static long t0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		String file = args.length > 1 ? args[1] : "das.txt";
		rate = args.length > 2 ? Integer.parseInt(args[2]) : 100;
		speed = args.length > 3 ? Double.parseDouble(args[3]) : 1;
		List<int[]> rows = new ArrayList<int[]>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty())
				continue;
			String[] w = line.split("\\s+");
			int[] row = new int[w.length];
			for (int i = 0; i < w.length; i++)
				row[i] = Integer.parseInt(w[i]);
			rows.add(row);
		}
		samples = rows.toArray(new int[0][]);
		ServerSocket ss = new ServerSocket(port);
		t0 = System.currentTimeMillis() / 1000 * 1000;
		System.out.println("Digitizer stand-in on port " + port + ": " + samples.length + " samples of " + file
				+ " at " + rate + " Hz, speed " + speed);
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	/** Milliseconds of data time now. */
	private static long now() {
		return t0 + (long) ((System.currentTimeMillis() - t0) * speed);
	}

	private static void serve(Socket s) {
		String who = s.getRemoteSocketAddress().toString();
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			List<String> chans = new ArrayList<String>();
			String line;
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				String[] d = line.substring(line.indexOf('=') + 1).split("/", -1);
				for (String c : d[3].split(":"))
					chans.add(d[0] + "/" + d[1] + "/" + d[2] + "/" + c);
			}
			System.out.println(who + " asks for " + chans);
			PrintWriter out = new PrintWriter(s.getOutputStream());
			for (long sec = now() / 1000;; sec++) {
				long wait = (long) (((sec + 1) * 1000 - now()) / speed);
				if (wait > 0)
					Thread.sleep(wait);
				long first = (sec - t0 / 1000) * rate;
				for (int c = 0; c < chans.size(); c++) {
					StringBuilder b = new StringBuilder(chans.get(c) + " " + sec + " 0 " + rate + " 0");
					for (int i = 0; i < rate; i++) {
						int[] row = samples[(int) ((first + i) % samples.length)];
						b.append(' ').append(row[c % row.length]);
					}
					out.print(b.append('\n'));
				}
				out.print('\n');
				if (out.checkError())
					break;
			}
		} catch (IOException | InterruptedException e) {
			System.out.println(who + ": " + e);
		}
		System.out.println(who + " gone");
	}
}
