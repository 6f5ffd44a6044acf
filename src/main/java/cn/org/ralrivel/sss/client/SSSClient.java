package cn.org.ralrivel.sss.client;

import cn.org.ralrivel.seis.ChannelLocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Asks the stream server about its stations and channels over one connection: a command line
 * ("STATUS n", "CHANNELS"), answered by lines up to "END".
 */
public class SSSClient {

	private String host = "localhost";
	private int port = 16000;
	private static final int TIMEOUT = 10000;
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	/** Opens a new connection, closing the one before. */
	public void connect() throws IOException {
		if (socket != null)
			socket.close();
		socket = new Socket(host, port);
		socket.setSoTimeout(TIMEOUT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
	}

	/**
	 * Adds each station ("NET/STA") the server sent data of within the last seconds to haveData,
	 * the other stations it knows to noData. Keys are always stations, whatever byStation says.
	 */
	public void getStationStatus(Vector<String> haveData, Vector<String> noData, int seconds, boolean byStation)
			throws IOException {
		for (String line : ask("STATUS " + seconds)) {
			String[] f = line.split(" ");
			(f[1].equals("1") ? haveData : noData).add(f[0]);
		}
	}

	/** The channels the server serves, with their sample rates. */
	public Map<ChannelLocator, Double> getChannels() throws IOException {
		Map<ChannelLocator, Double> m = new LinkedHashMap<ChannelLocator, Double>();
		for (String line : ask("CHANNELS")) {
			String[] f = line.split(" ");
			m.put(ChannelLocator.parse(f[0]), Double.valueOf(f[1]));
		}
		return m;
	}

	private Vector<String> ask(String cmd) throws IOException {
		if (socket == null)
			throw new IOException("Not connected to " + host + ":" + port);
		out.write(cmd + "\n");
		out.flush();
		Vector<String> lines = new Vector<String>();
		for (String line; !"END".equals(line = in.readLine());) {
			if (line == null)
				throw new IOException("Connection to " + host + ":" + port + " closed");
			lines.add(line);
		}
		return lines;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
