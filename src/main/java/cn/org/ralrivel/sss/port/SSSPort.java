/*
 * Reads records from the stream server on one background thread and hands each decoded record to
 * the registered listeners. closePort stops that thread from another thread: it sets closed,
 * closes the live socket so a blocked read throws, and interrupts the reconnect wait. The reader
 * loop checks closed before each connection and each record.
 */
package cn.org.ralrivel.sss.port;

import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEventListener;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Client port to the stream server. openPort() starts a reader thread that asks the server for
 * "DATA" and hands every record (sent as a 4-byte big-endian length and the record bytes) to each
 * listener in turn, on that thread. A lost connection is opened again after 10 s.
 */
public class SSSPort {
	static Logger logger = Logger.getLogger(SSSPort.class);

	private String host = "localhost";
	private int port = 16000;
	private static final long RECONNECT_INTERVAL = 10000;
	private final List<MiniSeedPortEventListener> listeners = new CopyOnWriteArrayList<MiniSeedPortEventListener>();
	private volatile boolean closed = false;
	/**
	 * Volatile so that closePort, on another thread, sees the socket the reader is using and can
	 * close it, which makes a pending readInt throw.
	 */
	private volatile Socket socket;
	private Thread reader;

	public void addMiniSeedPortEventListener(MiniSeedPortEventListener l) {
		listeners.add(l);
	}

	public synchronized void openPort() {
		// reader is never reset, so after the first call, even one followed by closePort, no new
		// thread is started.
		if (reader != null)
			return;
		reader = new Thread(this::read, "SSSPort " + host + ":" + port);
		reader.start();
	}

	public void closePort() {
		closed = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		if (reader != null)
			reader.interrupt();
	}

	private void read() {
		while (!closed) {
			try (Socket s = new Socket(host, port)) {
				socket = s;
				// Covers a closePort that ran between the connect and the assignment above, when
				// it could not yet see this socket to close it.
				if (closed)
					return;
				OutputStream out = s.getOutputStream();
				out.write("DATA\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				logger.info("Reading records from " + host + ":" + port);
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (!closed) {
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(b);
					if (g == null) {
						logger.warn("Skipped a record that does not decode (" + b.length + " bytes)");
						continue;
					}
					MiniSeedPortEvent e = new MiniSeedPortEvent(this, g);
					for (MiniSeedPortEventListener l : listeners) {
						try {
							l.miniSeedEvent(e);
						} catch (RuntimeException ex) {
							logger.warn(l + ": " + ex.getMessage(), ex);
						}
					}
				}
			} catch (IOException e) {
				// After closePort, the exception from the closed socket is expected and goes
				// unlogged.
				if (!closed)
					logger.warn(host + ":" + port + ": " + e.getMessage() + ", retry in " + RECONNECT_INTERVAL + " ms");
			}
			try {
				// closePort's interrupt cuts this wait short, and the while test then ends the
				// thread.
				if (!closed)
					Thread.sleep(RECONNECT_INTERVAL);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
