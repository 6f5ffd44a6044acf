package cn.org.ralrivel.sss.port.wu;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.DataFrame;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP link to the digitizer (DAS), in ASCII lines. The client sends its channel descriptions
 * ("key=NET/STA/LOC/C1:C2:C3"), one a line, then an empty line; the digitizer answers with blocks:
 * one line per channel "NET/STA/LOC/CHN sec ns rate flag s1 s2 ...", then an empty line.
 */
public class WuClient {
	private String host;
	private int port;
	private Socket socket;
	private BufferedReader in;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Connects (again, closing the old link) and asks for the described channels. */
	public void open(String[] description) throws IOException {
		close();
		socket = new Socket(host, port);
		socket.setSoTimeout(60000);
		Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
		for (String d : description)
			w.write(d + "\n");
		w.write("\n");
		w.flush();
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
	}

	/** The frames of the next block, one per channel. */
	public DataFrame[] readBlock() throws IOException {
		List<DataFrame> frames = new ArrayList<DataFrame>();
		String line;
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			String[] w = line.trim().split("\\s+");
			String[] c = w[0].split("/", -1);
			int[] data = new int[w.length - 5];
			for (int i = 0; i < data.length; i++)
				data[i] = Integer.parseInt(w[5 + i]);
			frames.add(new DataFrame(new ChannelLocator(c[0], c[1], c[2], c[3]), Long.parseLong(w[1]),
					Integer.parseInt(w[2]), Double.parseDouble(w[3]), Integer.parseInt(w[4]), data));
		}
		if (line == null)
			throw new EOFException("Digitizer " + host + ":" + port + " closed the link");
		return frames.toArray(new DataFrame[0]);
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
}
