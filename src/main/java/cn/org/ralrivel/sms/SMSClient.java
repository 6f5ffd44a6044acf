package cn.org.ralrivel.sms;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Client of the SMS gateway: send() hands the message set on this thread to the gateway at
 * host:port as one UTF-8 line over TCP. Failures are logged, not thrown.
 */
public class SMSClient {
	static Logger logger = Logger.getLogger(SMSClient.class);

	private String host = "localhost";
	private int port = 7370;
	private final ThreadLocal<String> message = new ThreadLocal<String>();

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The text of the next send() on this thread; alarms run one thread each on a shared client. */
	public void setMessageSMS(String text) {
		message.set(text);
	}

	public void send() {
		String text = message.get();
		if (text == null)
			return;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 10000);
			OutputStream out = s.getOutputStream();
			out.write((text.replaceAll("[\r\n]+", " ") + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			logger.info("SMS sent to " + host + ":" + port + ": " + text);
		} catch (Exception ex) {
			logger.warn("SMS not sent to " + host + ":" + port + ": " + ex.getMessage());
		}
	}
}
