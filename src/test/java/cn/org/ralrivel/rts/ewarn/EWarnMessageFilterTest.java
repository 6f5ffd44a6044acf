package cn.org.ralrivel.rts.ewarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.org.ralrivel.sss.client.SSSClient;

import java.net.ServerSocket;

import org.junit.Test;

public class EWarnMessageFilterTest {

	@Test
	public void passesAnEventOfFiveStationsOnItsSecondGrowingLocationWhileStationStatusIsUnknown() throws Exception {
		SSSClient status = new SSSClient();
		try (ServerSocket s = new ServerSocket(0)) {
			status.setPort(s.getLocalPort());
		}
		EWarnMessageFilter f = new EWarnMessageFilter();
		f.setStatusClient(status);
		f.init();
		EWarnMessage m4 = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04");
		EWarnMessage m5 = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04", "SC.ST05");
		EWarnMessage m6 = EWarnMessageTest.message("SC.ST01", "SC.ST02", "SC.ST03", "SC.ST04", "SC.ST05", "SC.ST06");
		m4.count = m5.count = m6.count = 1;
		assertNull(f.filtAdd(m4));
		assertNull(f.filtAdd(m5));
		assertSame(m6, f.filtAdd(m6));
		assertEquals(2, m6.count);
	}
}
