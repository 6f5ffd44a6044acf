/*
 * Runs LissServer in-process on a free port and keeps one receiving client connected. Twice, a
 * fresh sender connects, sends one result under "LOC" and quits, and the receiver then retrieves
 * that result and checks its type, network id and XML payload.
 */
package cn.org.ralrivel.liss.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.org.ralrivel.sss.message.Result;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;

import org.junit.Test;

import standin.LissServer;

public class LissClientTest {

	@Test(timeout = 20000)
	public void resultSentByOneCentreIsRetrievedByAnother() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed straight away so the server
		// thread can bind that same number.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				// An IOException here is dropped; the connect loop below then keeps failing until
				// the 20 s test timeout.
				LissServer.main(new String[] { "" + port });
			} catch (IOException e) {
			}
		});
		server.setDaemon(true);
		server.start();

		LissClient receiver = client(port);
		// The server thread may not be listening yet, so connecting is retried every 100 ms.
		while (true) {
			try {
				receiver.connect();
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		receiver.setType(LissTransferType.BINARY);
		receiver.setServerPassiveMode(true);
		receiver.setRtServerPassiveMode(true);

		// A new sender each round means the receiver can only get the result through the server,
		// and each result is retrieved right after it was sent.
		for (int i = 0; i < 2; i++) {
			LissClient sender = client(port);
			byte[] xml = ("<loc n=\"" + i + "\"/>").getBytes("UTF-8");
			sender.connect();
			sender.sendResult("LOC", new Result[] {
					Result.buildResult(true, 6, 65570, "GD", sender.getHost(), 0, new Date(), xml) });
			sender.quit();

			Result r = Result.buildResult(receiver.retrieveResult("LOC").getInputStream());
			assertEquals(65570, r.getType());
			assertEquals("GD", r.getNetworkID());
			assertArrayEquals(xml, r.getData());
		}
		receiver.noop();
		receiver.quit();
	}

	private static LissClient client(int port) {
		LissClient c = new LissClient();
		c.setPort(port);
		return c;
	}
}
