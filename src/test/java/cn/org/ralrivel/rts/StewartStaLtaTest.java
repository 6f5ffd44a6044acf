package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

public class StewartStaLtaTest {

	@Test
	public void triggersOnceTheBurstHasLastedTheVerifyWindow() throws Exception {
		File f = File.createTempFile("trace", ".txt");
		try (PrintWriter pw = new PrintWriter(f)) {
			for (int i = 0; i < 300; i++)
				pw.println(i < 200 ? -40 : -40 + (i % 2 == 0 ? 1000 : -1000));
		}
		StewartStaLta ssl = new StewartStaLta(50, 0.2, 5, 1, 3.5);
		ssl.init(-40);
		LogCapture log = new LogCapture(StewartStaLta.class);
		try {
			StewartStaLta.testAlg(f.getPath(), ssl);
		} finally {
			log.close();
			f.delete();
		}
		assertEquals("trigger at index: 249", log.messages.get(0));
	}
}
