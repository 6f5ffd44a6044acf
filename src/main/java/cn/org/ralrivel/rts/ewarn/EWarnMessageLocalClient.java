/*
 * Client side of the local link to the WeavePicker server at the fixed socket path
 * /tmp/WeavePicker, which must already exist when the constructor connects. send writes a
 * message's serialized bytes, and rcv parses whatever one read returns.
 */
package cn.org.ralrivel.rts.ewarn;

import com.google.code.juds.UnixDomainSocketClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 *
 *  使用Unix Domain Socket功能，将EWarnMessage对象传输给WeavePicker程序。
 */
public class EWarnMessageLocalClient {

	private static final String socketFile = "/tmp/WeavePicker";

	private UnixDomainSocketClient socket;
	private InputStream in;
	private OutputStream out;

	private byte[] buf = new byte[8192];

	public EWarnMessageLocalClient() throws IOException{
        socket = new UnixDomainSocketClient(socketFile, 0);
        in = socket.getInputStream();
        out = socket.getOutputStream();
	}

	public EWarnMessage rcv() throws IOException{
		// A single read of at most 8192 bytes, so a message must arrive whole in one read to
		// parse.
		int length = in.read(buf);
		ByteBuffer bb = ByteBuffer.wrap(buf, 0, length);
		return EWarnMessage.build(bb, true);
	}

	public void send(EWarnMessage ewMsg) throws IOException{
		out.write(ewMsg.toBytes());
	}

	public void close() throws IOException{
		if(in != null) {
			in.close();
		}
		// in is null-checked, but out and socket are closed unconditionally.
		out.close();
		socket.close();
	}

	public static void main(String[] args){
		EWarnMessage ewMsg = new EWarnMessage();
		try {
			EWarnMessageLocalClient ewMsgClnt = new EWarnMessageLocalClient();

			while(true){
				// Test loop: sends the same default-constructed message once a second until an
				// exception stops it.
				ewMsgClnt.send(ewMsg);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
