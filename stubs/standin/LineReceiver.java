/*
 * Stand-in for the display hosts that CommSM (strong-motion display) and Origin2GX send text lines
 * to over TCP: accepts connections on the given port (default 5060) and prints each line it gets.
 * Usage: LineReceiver [port]
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class LineReceiver {

	public static void main(String[] args) throws IOException {
		ServerSocket ss = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5060);
		System.out.println("LineReceiver listening on port " + ss.getLocalPort());
		while (true) {
			final Socket s = ss.accept();
			new Thread() {
				public void run() {
					try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
						String line;
						while ((line = in.readLine()) != null)
							System.out.println(line);
					} catch (IOException e) {
						System.err.println(e);
					}
				}
			}.start();
		}
	}
}
