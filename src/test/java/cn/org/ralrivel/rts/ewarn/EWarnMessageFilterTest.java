/*
 * Tests of EWarnMessageFilter fed with messages from EWarnMessageTest.message. Each test gives the
 * filter an SSSClient for station status, calls init, then passes messages through filtAdd or feed
 * and checks whether they come through. The first test points the client at a port nobody listens
 * on, so station status stays unknown. The others use filterWithStatus, whose server answers each
 * request with END. The last test moves cfg/EWDetector.par aside and renames it back in finally,
 * so that file must exist when the test starts.
 */
package cn.org.ralrivel.rts.ewarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.sss.client.SSSClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class EWarnMessageFilterTest {

	@Test
	public void passesAnEventOfFiveStationsOnItsSecondGrowingLocationWhileStationStatusIsUnknown() throws Exception {
		SSSClient status = new SSSClient();
		// The socket is opened only to get a free port and is closed at once, so the status client
		// points at a port with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			status.setPort(s.getLocalPort());
		}
		EWarnMessageFilter f = new EWarnMessageFilter();
		f.setStatusClient(status);
		f.init();
		EWarnMessage m4 = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04");
		EWarnMessage m5 = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04", "SC.ST05");
		EWarnMessage m6 = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04", "SC.ST05", "SC.ST06");
		// All three start at count 1; m4 and m5 are held back as null, and m6, with more stations
		// again, is returned with its count raised to 2.
		m4.count = m5.count = m6.count = 1;
		assertNull(f.filtAdd(m4));
		assertNull(f.filtAdd(m5));
		assertSame(m6, f.filtAdd(m6));
		assertEquals(2, m6.count);
	}

	/** A filter whose stream server (on ss) answers every status request: no station has data. */
	static EWarnMessageFilter filterWithStatus(ServerSocket ss) {
		// The thread serves a single connection and answers every line it reads with END until the
		// client closes; any IOException ends it quietly. It is a daemon so it cannot keep the JVM
		// running.
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
				while (in.readLine() != null)
					s.getOutputStream().write("END\n".getBytes());
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		SSSClient status = new SSSClient();
		status.setPort(ss.getLocalPort());
		EWarnMessageFilter f = new EWarnMessageFilter();
		f.setStatusClient(status);
		f.init();
		return f;
	}

	@Test
	public void aReportingStationMissingFromTheTableDoesNotLowerTheMedianDistance() throws Exception {
		// Closing ss at the end of the try also makes a still-waiting accept in the server thread
		// throw, which ends that thread.
		try (ServerSocket ss = new ServerSocket(0)) {
			EWarnMessageFilter f = filterWithStatus(ss);
			// From 30N 103.1E five of the six stations of cfg/EWDetector.par lie within 1.2 times their
			// median distance (the 4th smallest), but only three within 1.2 times the 3rd smallest.
			EWarnMessage m = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04", "SC.ST05", "SC.ST06", "XX.NEW");
			// This moves the epicentre 0.1 degree east of the helper's 103.0; XX.NEW has no line
			// in the station file.
			m.elon = 103.1;
			assertTrue(f.feed(m));
		}
	}

	@Test
	public void withoutAStationFileEventsPassUnjudged() throws Exception {
		File par = new File("cfg/EWDetector.par"), moved = new File("cfg/EWDetector.par.moved");
		// The rename must succeed, or the test would run with the station file still in place; the
		// finally block moves it back.
		assertTrue(par.renameTo(moved));
		try (ServerSocket ss = new ServerSocket(0)) {
			EWarnMessageFilter f = filterWithStatus(ss);
			assertTrue(f.feed(EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04", "SC.ST05")));
		} finally {
			moved.renameTo(par);
		}
	}
}
