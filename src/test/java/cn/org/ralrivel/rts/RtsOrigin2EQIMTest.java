/*
 * Runs RtsOrigin2EQIM against an in-memory broker, a LissServer and a local SMS socket. A
 * six-phase origin must become a LOC result, a log/<event id>.xml file, one SMS line and a run of
 * the eqim.program program. A three-phase origin is only logged as not handled. A second test
 * calls extenalShell directly with a program that floods both of its output streams.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.liss.client.LissClient;
import cn.org.ralrivel.seis.config.XmlLocation;
import cn.org.ralrivel.sss.message.Result;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/** An origin on rts.location -> EQIM result at the LISS stand-in, log/<id>.xml, SMS and program run. */
public class RtsOrigin2EQIMTest {

	@Test(timeout = 60000)
	public void originIsSentToEqimLoggedTextedAndRun() throws Exception {
		System.setProperty("broker.url", "vm://o2e?broker.persistent=false&broker.useJmx=false");
		int lissPort = Origin2GXTest.startLissServer();
		File out = File.createTempFile("eqim", ".out"), prog = File.createTempFile("eqim", ".sh");
		Files.writeString(prog.toPath(), "#!/bin/sh\necho \"$*\" > " + out + "\n");
		prog.setExecutable(true);
		System.setProperty("eqim.program", prog.getPath());
		// This is the file expected for event 0001, and it is deleted afterwards.
		File xml = new File("log/GX.202401020304.0001.xml");
		LissClient centre = new LissClient();
		centre.setPort(lissPort);
		centre.connect();
		// Subscribes to LOC results before the application starts, so its one result is read from
		// this socket.
		Socket results = centre.retrieveResult("LOC");
		results.setSoTimeout(20000);
		try (ServerSocket sms = new ServerSocket(0)) {
			sms.setSoTimeout(20000);
			System.setProperty("sms.port", "" + sms.getLocalPort());
			RtsOrigin2EQIM.main(new String[0]);
			FileSystemXmlApplicationContext ctx = (FileSystemXmlApplicationContext) RtsOrigin2EQIM.ctx;
			LogCapture log = new LogCapture(RtsOrigin2EQIM.class);
			try {
				Origin2GXTest.send(ctx, Origin2GXTest.origin("GX.202401020304.0002", 3));
				RtsOrigin o = Origin2GXTest.origin("GX.202401020304.0001", 6);
				// With an mB average over 20 stations, the location name and the SMS carry Mw,
				// while the program still gets ML 4.2.
				o.mB_avg = 6.5;
				o.mB_nst = 20;
				Origin2GXTest.send(ctx, o);

				Result r = Result.buildResult(results.getInputStream());
				assertEquals(65570, r.getType());
				assertEquals("GX", r.getNetworkID());
				XmlLocation xl = new XmlLocation();
				assertTrue(xl.parseLocation(new ByteArrayInputStream(r.getData())));
				assertEquals("GX.202401020304.0001", xl.getSource().Event_id);
				assertEquals("Guangxi, China(Mw)", xl.getSource().Location_cname);
				assertEquals(6, xl.getPhases().size());
				assertTrue(new XmlLocation().parseLocation(new FileInputStream(xml)));
				try (Socket s = sms.accept()) {
					String text = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					// The SMS gives origin time, latitude, longitude, depth and magnitude, with
					// depth 10.6 shown as 11.
					assertTrue(text, text.startsWith("发震时刻2024-01-02 03:04:05,纬度23.50,经度108.30,深度11,Mw5.8"));
				}
				assertTrue(log.waitFor("First issue: GX.202401020304.0001"));
				for (int i = 0; i < 50 && out.length() == 0; i++)
					Thread.sleep(100);
				// The arguments are date, time, latitude, longitude, depth, magnitude type and
				// value, rms and phase count.
				assertEquals("2024-01-02 03:04:05 23.5 108.3 11 ML 4.2 0.5 6\n", Files.readString(out.toPath()));
				assertTrue(log.messages.contains("This result is not handled: GX.202401020304.0002"));
			} finally {
				log.close();
				ctx.close();
				centre.quit();
				xml.delete();
				out.delete();
				prog.delete();
			}
		}
	}

	@Test(timeout = 20000)
	public void programWritingMuchOutputIsWaitedFor() throws Exception {
		File out = File.createTempFile("eqim", ".out"), prog = File.createTempFile("eqim", ".sh");
		// more than a pipe holds, on both streams, before the program ends
		Files.writeString(prog.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\necho \"$9\" > " + out + "\n");
		prog.setExecutable(true);
		RtsOrigin2EQIM o2e = new RtsOrigin2EQIM();
		o2e.setProgram(prog.getPath());
		try {
			// The file is read as soon as this returns, so extenalShell must wait for the program
			// to end. "$9", the phase count, is 4 here. The 20 s timeout fails the test if the
			// program hangs on a full pipe.
			o2e.extenalShell(Origin2GXTest.origin("GX.202401020304.0003", 4));
			assertEquals("4\n", Files.readString(out.toPath()));
		} finally {
			out.delete();
			prog.delete();
		}
	}
}
