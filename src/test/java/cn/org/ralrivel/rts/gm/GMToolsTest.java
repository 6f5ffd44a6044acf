/*
 * Tests the network-file tools and the shake-map XML writer on inputs built here. NetworkFileUtil
 * reads a station file, and NetworkFileGenerator reads a SEED volume assembled by bl and channel.
 * DB2NetworkFile reads rows put into the database of db2net.xml, GMXmlUtil is fed SM_INFO records,
 * and GMSiteMgr loads a site file. tmp creates one temp directory on first use and clean deletes
 * it after each test.
 */
package cn.org.ralrivel.rts.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.util.PropsUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The network-file tools and the shake-map XML writer, from inputs made here. */
public class GMToolsTest {

	File tmp;

	File tmp(String name) throws Exception {
		// JUnit 4 makes a new instance for each test method, so tmp is null at the start of every
		// test.
		if (tmp == null)
			tmp = Files.createTempDirectory("gm").toFile();
		return new File(tmp, name);
	}

	@After
	public void clean() {
		if (tmp != null) {
			for (File f : tmp.listFiles())
				f.delete();
			tmp.delete();
		}
	}

	@Test
	public void networkFileUtilWritesTheVerticalPrototypesOfTheStationFile() throws Exception {
		File stn = tmp("a.stn"), out = tmp("net.par");
		Files.writeString(stn.toPath(), "[ Station ]\n Name = S01\n Latitude = 27.35\n Longitude = 103.48\n Elevation = 1800\n"
				+ "[ Channel ]\n Name = S01.BHZ\n Prototype = BHZ-4\n Prototype = BHN-4\n");
		new NetworkFileUtil().process(stn.getPath(), out.getPath());
		List<String> l = Files.readAllLines(out.toPath());
		// Only the second line is checked; the BHN prototype gives no line of its own.
		assertEquals(2, l.size());
		assertEquals("IA\tS01\t00\tBH\t27.350\t103.480\t\t1800.0\tV\t6.215000e+08\t"
				+ new File(PropsUtil.getPath("rts", "cfg"), "SAC_BBVS120.pz").getAbsolutePath(), l.get(1));
	}

	static String bl(int type, String body) {
		// The header is a 3-digit type and a 4-digit length that counts its own 7 characters. For
		// example, bl(10, "02.308~~~~~") starts with 0100018.
		return String.format("%03d%04d", type, body.length() + 7) + body;
	}

	static String channel(String loc, String chn, String coords, String gain) {
		return bl(52, loc + chn + "0000001~002003" + coords + "  0.0  0.0-90.0000112" + "1.0000E+020.0000E+000000CG~2020,001~~N")
				+ bl(58, " 0+" + gain + "+1.00000E+00 0");
	}

	@Test
	public void networkFileGeneratorWritesTheStreamsOfADatalessVolumeAndOfAnEventFile() throws Exception {
		String s = bl(10, "02.308~~~~~") + bl(50, "G01  +27.500000+103.250000  900.00002000Test site~0013210102020,001~~NTG")
				+ channel("  ", "BHZ", "+27.510000+103.260000  910.0", "1.00000E+09")
				+ channel("00", "HHZ", "+00.000000+000.000000    0.0", "5.00000E+08");
		StringBuilder vol = new StringBuilder();
		// Each logical record is a 6-digit sequence number, V for the first record or S after it,
		// a blank or * continuation mark, and 248 data characters padded with spaces: 256 in all.
		for (int i = 0, seq = 1; i < s.length(); i += 248, seq++)
			vol.append(String.format("%06d%c%c%-248s", seq, i == 0 ? 'V' : 'S', i == 0 ? ' ' : '*', s.substring(i, Math.min(i + 248, s.length()))));
		// out is NetworkFileGenerator.chFile, a fixed path, so finally deletes it.
		File dl = tmp("dl.seed"), evt = tmp("evt.seed"), out = new File(NetworkFileGenerator.chFile);
		Files.writeString(dl.toPath(), vol);
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(evt)) {
			o.write(vol.toString().getBytes());
			// evt is the same volume followed by 500 zero samples of TG.G01 BHZ as miniSEED.
			o.write(GMRulesTest.records("TG", "G01", "BHZ", java.time.Instant.parse("2020-01-01T00:00:00Z"), new int[500]));
		}
		String head = "#N\t    S\t L\t C\t     Lat\t      Lon\t   Alt\tT\t        GAIN\tRESP_File";
		String bh = "TG\t  G01\t__\tBH\t 27.5100\t 103.2600\t 910.0\tV\t";
		try {
			NetworkFileGenerator.main(new String[] { "-dl", dl.getPath() });
			// a channel without coordinates has its station's
			assertEquals(List.of(head, "TG\t  G01\t00\tHH\t 27.5000\t 103.2500\t 900.0\tV\t5.000000e+08\tcfg/SAC_BBVS120.pz",
					bh + "1.000000e+09\tcfg/SAC_BBVS120.pz"), Files.readAllLines(out.toPath()));
			NetworkFileGenerator.main(new String[] { "-evt", evt.getPath() });
			// Read from the event file, only the BHZ stream is listed, with a different gain from
			// the dataless run.
			assertEquals(List.of(head, bh + "1.000000e+03\tcfg/SAC_BBVS120.pz"), Files.readAllLines(out.toPath()));
		} finally {
			out.delete();
		}
	}

	@Test
	public void db2NetworkFileWritesTheStationsOfTheDatabase() throws Exception {
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("db2net.xml");
		JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
		try {
			// Cleanup deletes the seed_station rows of TG.
			jdbc.update("INSERT INTO seed_station VALUES ('TG', 'G01', 27.5, 103.25, 900)");
			jdbc.update("INSERT INTO seed_channel VALUES ('TG', 'G01', '', 'HHZ', 0, 0, 0), ('TG', 'G01', '', 'HHN', 0, 0, 0)");
			File out = tmp("net.par");
			((DB2NetworkFile) ctx.getBean("db2NetworkFile")).process(out.getPath());
			// A blank location is written as __.
			assertTrue(Files.readAllLines(out.toPath()).contains("TG\tG01\t__\tHH\t27.500\t103.250\t\t900.0\tV\t-1.000000e+00\tcfg/SAC_BBVS120.pz"));
		} finally {
			jdbc.update("DELETE FROM seed_station WHERE net_code = 'TG'");
			ctx.close();
		}
	}

	@Test
	public void gmXmlUtilListsTheComponentsOfAStationOnceInGAndTheEventInUtc() throws Exception {
		File db = tmp("db_dat.xml"), evt = tmp("event.xml");
		GMXmlUtil x = new GMXmlUtil(db.getPath(), "cfg/GMINFOHandler.par");
		// BHZ is sent twice, and the output must still hold one station with two comps. The values
		// come out divided by 9.81: pga 19.62 gives acc 2.0, rsa 9.81 gives psa10 1.0 and rsa
		// 4.905 gives psa03 0.5. pgv 3 is written unchanged.
		for (String c : new String[] { "BHZ", "BHN", "BHZ" }) {
			SM_INFO sm = new SM_INFO();
			sm.sta = "S01";
			sm.net = "YN";
			sm.loc = "";
			sm.comp = c;
			sm.pga = c.equals("BHN") ? 9.81 : 19.62;
			sm.pgv = 3;
			sm.nrsa = 2;
			sm.rsa[0] = 4.905;
			sm.rsa[1] = 9.81;
			x.update(sm);
		}
		EVENT e = new EVENT();
		e.eventId = "e1";
		// 1486581100.5 s is 2017-02-08 19:11:40.5 UTC, and the expected attributes show whole
		// seconds.
		e.origin_time = 1486581100.5;
		e.location = "here";
		x.export(e, evt.getPath());
		String s = Files.readString(db.toPath());
		assertEquals(1, s.split("<station ").length - 1);
		assertEquals(2, s.split("<comp ").length - 1);
		assertTrue(s.contains("<comp name=\"BHZ\">\n      <acc value=\"2.0\" flag=\"0\"/>\n      <vel value=\"3.0\" flag=\"0\"/>\n"
				+ "      <psa10 value=\"1.0\" flag=\"0\"/>\n      <psa03 value=\"0.5\" flag=\"0\"/>"));
		assertTrue(Files.readString(evt.toPath()).contains("year=\"2017\" month=\"2\" day=\"8\" hour=\"19\" minute=\"11\" second=\"40\""));
	}

	@Test
	public void siteFileWithCrLfLinesAndALastCommentWithoutNewlineLoads() throws Exception {
		File f = tmp("sites.par");
		// The lines end in CRLF, and the closing comment has no newline.
		Files.writeString(f.toPath(), "# net sta loc stream ...\r\nSX\tKEL\t00\tBH\t27.35\t103.48\t1800.0\tV\t1.0e9\tcfg/SAC_BBVS120.pz\r\n# end");
		// siteList is static, so it is copied here and restored in finally to leave other tests
		// the same list.
		List<GMSiteMgr.Site> loaded = new java.util.ArrayList<>(GMSiteMgr.siteList);
		try {
			GMSiteMgr.loadSites(f);
			// The BH line answers a lookup for channel BHE.
			assertEquals(27.35, GMSiteMgr.findSite("KEL", "BHE", "SX", "00").lat, 0);
		} finally {
			GMSiteMgr.siteList.clear();
			GMSiteMgr.siteList.addAll(loaded);
		}
	}
}
