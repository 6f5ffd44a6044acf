/*
 * Server side of the local WeavePicker link, bound to the same fixed path that the client connects
 * to. The constructor deletes a leftover socket file first so that binding can succeed. rcv parses
 * one read's worth of bytes, and destroy closes the socket and unlinks the file.
 */
package cn.org.ralrivel.rts.ewarn;

import com.google.code.juds.UnixDomainSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 *
 *  使用Unix Domain Socket功能，接收传输给WeavePicker程序的EWarnMessage对象。
 */
public class EWarnMessageLocalServer {

	final static int MSG_SIZE = 8192;
	
	private static final String socketFile = "/tmp/WeavePicker";

	private UnixDomainSocketServer ssocket;
	private InputStream in;
	
	private byte[] buf = new byte[MSG_SIZE];

	public EWarnMessageLocalServer()  throws IOException{
		File file = new File(socketFile);
		if(file.exists()) {
			file.delete();
		}
        ssocket = new UnixDomainSocketServer(socketFile, 0);
		in = ssocket.getInputStream();
	}

	public EWarnMessage rcv() throws IOException{
		// Reads at most MSG_SIZE bytes in one call, so one message per read is expected.
		int length = in.read(buf);
		ByteBuffer buffer = ByteBuffer.wrap(buf, 0, length);
		return EWarnMessage.build(buffer, true);
	}

	public void destroy() throws IOException{
		ssocket.close();
		ssocket.unlink();
	}
	
	public static void main(String[] args){

		try {
			EWarnMessageLocalServer ewMsgSrv = new EWarnMessageLocalServer();

			// Test loop that prints each received message; a read error is printed and the loop
			// goes on.
			while(true){
				
				try {
					EWarnMessage ewMsg = ewMsgSrv.rcv();
					System.out.println(ewMsg.nsta);
					System.out.println(ewMsg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
