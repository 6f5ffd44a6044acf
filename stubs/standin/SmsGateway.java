/*
 * Stand-in for the SMS gateway that cn.org.ralrivel.sms.SMSClient sends alarms to (the real one
 * can't be had). Takes one UTF-8 line per message over TCP and records each with the time it came,
 * on stdout and appended to a file.
 * Usage: SmsGateway [port] [file]   (defaults 7370, sms-gateway.log)
 */
package standin;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7370;
		String file = args.length > 1 ? args[1] : "sms-gateway.log";
		PrintWriter log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (ServerSocket ss = new ServerSocket(port)) {
			System.out.println("SMS gateway stand-in on port " + port + ", recording to " + file);
			while (true) {
				try (Socket s = ss.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						String rec = sdf.format(new Date()) + " SMS from " + s.getInetAddress().getHostAddress() + ": " + line;
						System.out.println(rec);
						log.println(rec);
					}
				} catch (Exception ex) {
					System.out.println("connection failed: " + ex);
				}
			}
		}
	}
}
