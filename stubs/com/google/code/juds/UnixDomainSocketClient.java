/*
 * Stand-in for the outside library class com.google.code.juds.UnixDomainSocketClient (JNI, not
 * served by any registry), on the JDK's Unix domain socket channels: each write to the output
 * stream is sent as one message, framed by its length (see UnixDomainSocketServer), and each
 * read(byte[]) of the input stream returns one message framed so (cut to the buffer).
 */
package com.google.code.juds;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

public class UnixDomainSocketClient {

	private final SocketChannel channel;

	public UnixDomainSocketClient(String socketFile, int socketType) throws IOException {
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		channel.connect(UnixDomainSocketAddress.of(Path.of(socketFile)));
	}

	/** Reads the channel directly, so that a read waiting for a message does not hold up a write. */
	public InputStream getInputStream() {
		return new InputStream() {
			public int read(byte[] b, int off, int len) throws IOException {
				ByteBuffer msg = ByteBuffer.allocate(fill(ByteBuffer.allocate(4)).getInt(0));
				int n = Math.min(len, fill(msg).capacity());
				System.arraycopy(msg.array(), 0, b, off, n);
				return n;
			}

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
			}
		};
	}

	private ByteBuffer fill(ByteBuffer bb) throws IOException {
		while (bb.hasRemaining())
			if (channel.read(bb) < 0)
				throw new EOFException();
		return bb;
	}

	public OutputStream getOutputStream() {
		final DataOutputStream out = new DataOutputStream(Channels.newOutputStream(channel));
		return new OutputStream() {
			public synchronized void write(byte[] b, int off, int len) throws IOException {
				out.writeInt(len);
				out.write(b, off, len);
			}

			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void close() throws IOException {
				channel.close();
			}
		};
	}

	public void close() throws IOException {
		channel.close();
	}
}
