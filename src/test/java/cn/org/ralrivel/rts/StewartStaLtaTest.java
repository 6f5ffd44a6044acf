package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Test;

public class StewartStaLtaTest {

	/** Noise of ±3 with bursts at samples 500-599 and 1500-1649: once the 5 s LTA has filled, only the bursts trigger, once each. */
	@Test
	public void noiseDoesNotTriggerOnceTheLtaHasFilled() throws Exception {
		File f = File.createTempFile("trace", ".txt");
		Random r = new Random(1);
		try (PrintWriter pw = new PrintWriter(f)) {
			for (int i = 0; i < 2500; i++) {
				boolean burst = i >= 500 && i < 600 || i >= 1500 && i < 1650;
				pw.println(-40 + r.nextDouble() * 6 - 3 + (burst ? (i % 2 == 0 ? 1000 : -1000) : 0));
			}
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
		StringBuilder late = new StringBuilder();
		for (String m : log.messages)
			if (Integer.parseInt(m.substring(m.indexOf(':') + 2)) >= 250)
				late.append(m.substring(m.indexOf(':') + 2)).append(' ');
		assertEquals("549 1549 ", late.toString());
	}

	/** The trigger time is that of the burst's first sample, 20 ms a sample after the one init gives. */
	@Test
	public void triggerTimeIsTheBurstOnset() {
		StewartStaLta ssl = new StewartStaLta(50, 0.2, 5, 1, 3.5);
		ssl.init(-40);
		for (int i = 0; i < 1000 && !ssl.isTrigger(-40 + (i < 300 ? 0 : i % 2 == 0 ? 1000 : -1000)); i++)
			;
		assertEquals(301 * 20, ssl.getTriggerTime());
	}
}
