package cn.org.ralrivel.liss.client;

import cn.org.ralrivel.sss.message.Result;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of a LISS result-exchange server. A control connection carries text commands, each answered
 * by one line "NNN text"; results travel over data connections that the client opens to the port the
 * server names in its "150 port" reply (passive mode). Results are sent with STOR; RETR opens the
 * real-time stream of the results the server hands on, which stays open and is reused.
 */
public class LissClient {

	private static final int TIMEOUT = 30000;

	private String host = "localhost";
	private int port = 7360;

	private Socket control;
	private BufferedReader reader;
	private PrintWriter writer;
	private Socket rtSocket;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void connect() throws IOException, LissException {
		close();
		control = open(port);
		control.setSoTimeout(TIMEOUT);
		reader = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
		writer = new PrintWriter(control.getOutputStream(), true, StandardCharsets.UTF_8);
		reply("220");
	}

	public void setType(LissTransferType type) throws IOException, LissException {
		command("TYPE " + type, "200");
	}

	public void setServerPassiveMode(boolean passive) throws IOException, LissException {
		command("PASV " + (passive ? "ON" : "OFF"), "200");
	}

	public void setRtServerPassiveMode(boolean passive) throws IOException, LissException {
		command("RTPASV " + (passive ? "ON" : "OFF"), "200");
	}

	public void sendResult(String type, Result[] results) throws IOException, LissException {
		Socket data = open(Integer.parseInt(command("STOR " + type, "150")));
		try {
			OutputStream out = new BufferedOutputStream(data.getOutputStream());
			for (Result r : results)
				r.write(out);
			out.flush();
		} finally {
			data.close();
		}
		reply("226");
	}

	/** The real-time stream of results of this type: one Result is read from it per call. */
	public Socket retrieveResult(String type) throws IOException, LissException {
		if (rtSocket == null || rtSocket.isClosed())
			rtSocket = open(Integer.parseInt(command("RETR " + type, "150")));
		return rtSocket;
	}

	public void noop() throws IOException, LissException {
		command("NOOP", "200");
	}

	public void quit() throws IOException, LissException {
		try {
			if (control != null)
				command("QUIT", "221");
		} finally {
			close();
		}
	}

	private Socket open(int p) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, p), TIMEOUT);
		return s;
	}

	private String command(String cmd, String expect) throws IOException, LissException {
		if (control == null)
			throw new IOException("not connected to " + host + ":" + port);
		writer.print(cmd + "\r\n");
		writer.flush();
		return reply(expect);
	}

	private String reply(String expect) throws IOException, LissException {
		String line = reader.readLine();
		if (line == null)
			throw new EOFException(host + ":" + port + " closed the connection");
		if (!line.startsWith(expect))
			throw new LissException(host + ":" + port + ": " + line);
		return line.substring(3).trim();
	}

	private void close() {
		for (Socket s : new Socket[] { rtSocket, control }) {
			try {
				if (s != null)
					s.close();
			} catch (IOException e) {
			}
		}
		rtSocket = null;
		control = null;
	}
}
