/*
 * Stand-in for the outside library class com.google.code.juds.UnixDomainSocketClient (JNI, not
 * served by any registry), on the JDK's Unix domain socket channels: each write to the output
 * stream is sent as one message, framed by its length (see UnixDomainSocketServer).
 */
package com.google.code.juds;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

public class UnixDomainSocketClient {

	private final SocketChannel channel;

	public UnixDomainSocketClient(String socketFile, int socketType) throws IOException {
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		channel.connect(UnixDomainSocketAddress.of(Path.of(socketFile)));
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
