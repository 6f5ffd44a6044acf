/*
 * Stand-in for the outside library class com.google.code.juds.UnixDomainSocketServer (JNI, not
 * served by any registry), on the JDK's Unix domain socket channels. The JDK has stream sockets
 * only, so the datagram type (0) is kept by framing: each read(byte[]) of the input stream returns
 * one message a UnixDomainSocketClient wrote (cut to the buffer), from whichever client sent it.
 */
package com.google.code.juds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnixDomainSocketServer {

	private final Path path;
	private final ServerSocketChannel server;
	private final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();

	public UnixDomainSocketServer(String socketFile, int socketType) throws IOException {
		path = Path.of(socketFile);
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		daemon(() -> {
			try {
				while (true) {
					SocketChannel c = server.accept();
					daemon(() -> readMessages(c));
				}
			} catch (IOException e) {
				// closed
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void readMessages(SocketChannel c) {
		try (SocketChannel ch = c) {
			DataInputStream in = new DataInputStream(Channels.newInputStream(ch));
			while (true) {
				byte[] msg = new byte[in.readInt()];
				in.readFully(msg);
				messages.add(msg);
			}
		} catch (IOException e) {
			// the client is gone
		}
	}

	private byte[] receive() throws IOException {
		try {
			return messages.take();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	public InputStream getInputStream() {
		return new InputStream() {
			public int read(byte[] b, int off, int len) throws IOException {
				byte[] msg = receive();
				int n = Math.min(len, msg.length);
				System.arraycopy(msg, 0, b, off, n);
				return n;
			}

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
			}
		};
	}

	public void close() throws IOException {
		server.close();
	}

	public void unlink() throws IOException {
		Files.deleteIfExists(path);
	}
}
