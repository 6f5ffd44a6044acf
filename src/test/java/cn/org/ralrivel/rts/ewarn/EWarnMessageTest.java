/*
 * Builds sample EWarnMessages and checks them four ways: the binary layout of toBytes and its
 * reading back through build, the text form written to a file and read back, and transport both
 * ways over the local Unix-socket client and server. Messages are compared by their toString
 * output. The message helper is shared with EWarnMessageFilterTest.
 */
package cn.org.ralrivel.rts.ewarn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.junit.Test;

public class EWarnMessageTest {

	/**
	 * Origin is the current time floored to whole seconds. Station i gets latitude 30 + i, a P
	 * arrival i seconds after the origin and a report time of origin + 9. For example, the second
	 * station has slat 31 and parrival origin + 1.
	 */
	static EWarnMessage message(String... stations) {
		EWarnMessage m = new EWarnMessage();
		m.origin = Math.floor(System.currentTimeMillis() / 1000.0);
		m.elat = 30.0;
		m.elon = 103.0;
		m.mpd = 5.3;
		m.nsta = stations.length;
		m.count = 3;
		m.stationMsg = new EWarnMessage.StationMsg[stations.length];
		for (int i = 0; i < stations.length; i++) {
			m.stationMsg[i] = new EWarnMessage.StationMsg();
			m.stationMsg[i].sta = stations[i];
			m.stationMsg[i].slat = 30 + i;
			m.stationMsg[i].parrival = m.origin + i;
			m.stationMsg[i].reportTime = m.origin + 9;
		}
		return m;
	}

	@Test
	public void byteLayoutIsElevenDoublesTwoIntsAnd72BytesPerStationAndReadsBack() {
		EWarnMessage sent = message("SC.ST01", "SC.ST02");
		byte[] b = sent.toBytes();
		// The header is 96 bytes, eleven 8-byte doubles (88) and then two 4-byte ints at 88 and
		// 92. Each station takes 72 bytes.
		assertEquals(96 + 2 * 72, b.length);
		ByteBuffer bb = ByteBuffer.wrap(b);
		assertEquals(sent.origin, bb.getDouble(0), 0);
		assertEquals(5.3, bb.getDouble(32), 0);
		assertEquals(2, bb.getInt(88));
		assertEquals(3, bb.getInt(92));
		// The second station starts at 96 + 72. Its name fills the first 8 bytes, "SC.ST02" padded
		// with one NUL, its latitude is at offset 8 and its report time at offset 64.
		assertEquals("SC.ST02\0", new String(b, 96 + 72, 8));
		assertEquals(31.0, bb.getDouble(96 + 72 + 8), 0);
		assertEquals(sent.origin + 9, bb.getDouble(96 + 72 + 64), 0);

		EWarnMessage m = EWarnMessage.build(ByteBuffer.wrap(b), true);
		assertEquals(sent.toString(), m.toString());
	}

	@Test
	public void localClientMessagesReachTheServer() throws Exception {
		EWarnMessageLocalServer srv = new EWarnMessageLocalServer();
		try {
			EWarnMessageLocalClient clnt = new EWarnMessageLocalClient();
			// An empty message goes first and must arrive with nsta 0, ahead of the full one, so
			// the server hands messages back in the order they were sent.
			clnt.send(new EWarnMessage());
			EWarnMessage sent = message("SC.ST01", "SC.ST02", "SC.ST03");
			clnt.send(sent);
			clnt.close();
			assertEquals(0, srv.rcv().nsta);
			assertEquals(sent.toString(), srv.rcv().toString());
		} finally {
			// destroy runs in finally, so a failed assertion still shuts the server down.
			srv.destroy();
		}
	}

	@Test
	public void aReportReadsBackWithEveryDigitOfItsPaddedFields() throws Exception {
		EWarnMessage sent = message("SC.ST01", "SC.ST02");
		sent.count = 1;
		sent.elat = 30.12345;
		sent.elon = 103.12345;
		sent.mpd = 5.37;
		sent.mtc = 5.21;
		sent.pgv = 12.345;
		File f = File.createTempFile("ewarn", ".txt");
		try {
			Files.write(f.toPath(), sent.toString().getBytes());
			assertEquals(sent.toString(), EWarnMessage.build(f.getPath()).toString());
		} finally {
			f.delete();
		}
	}

	@Test
	public void localClientReceivesWhatItsPeerSends() throws Exception {
		File sock = new File("/tmp/WeavePicker");
		// A leftover socket file at this path would make bind fail, so it is deleted first and
		// again in finally.
		sock.delete();
		try (ServerSocketChannel ss = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			ss.bind(UnixDomainSocketAddress.of(sock.toPath()));
			EWarnMessageLocalClient clnt = new EWarnMessageLocalClient();
			EWarnMessage sent = message("SC.ST01", "SC.ST02");
			byte[] b = sent.toBytes();
			try (SocketChannel peer = ss.accept()) {
				// one message as the local sockets frame it: its length, then its bytes
				peer.write(ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).flip());
				assertEquals(sent.toString(), clnt.rcv().toString());
			}
			clnt.close();
		} finally {
			sock.delete();
		}
	}
}
