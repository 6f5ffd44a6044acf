/*
 * Round-trips a location report through the EqimUtils writer and the XmlLocation parser. A catalog
 * with event info and two phases is built, wrapped as an EqimLocation, written to memory and
 * parsed back, and each field is compared, rounding included. A document without the expected
 * content must make parseLocation return false.
 */
package cn.org.ralrivel.seis.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.ChannelLocator;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.seis.eqim.EqimLocation;
import cn.org.ralrivel.seis.eqim.EqimUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

public class XmlLocationTest {

	@Test
	public void readsBackWhatEqimUtilsWrites() throws Exception {
		CatalogA c = new CatalogA();
		c.setId("GX.20240102030405.0001");
		EventInfo ei = new EventInfo();
		ei.setEventId("GX.20240102030405");
		c.setEventInfo(ei);
		c.setOriginTime(new Date(1704164645000L));
		// The fraction is in tenths of a millisecond: 1230 adds 123 ms, which gives the expected
		// O_Time ending in 645123.
		c.setOriginTimeFrac(1230);
		c.setLat(23.51234);
		c.setLon(108.3);
		c.setDepth(10.6);
		c.setM(4.25);
		c.setRms(0.456);
		c.setLocPha(2);
		c.setSaveTime(new Date(1704164700500L));
		// One phase carries location "00"; the other has an empty location and station code "NNS".
		for (String loc : new String[] { "00", "" }) {
			Phase p = new Phase();
			p.setChannelLocator(new ChannelLocator("GX", "NNS" + loc, loc, "BHZ"));
			p.setPhaseName("Pg");
			p.setPhaseTime(new Date(1704164650000L));
			p.setPhaseTimeFrac(40);
			c.getPhases().add(p);
		}
		EqimLocation el = EqimUtils.buildEqimLocation("GX", "广西", null, c);
		// The name is set on the built object just before writing, and the parsed Location_cname
		// must be this value.
		el.getCatalog().setLocationCname("广西南宁");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EqimUtils.writeEqimLocation(out, el);

		XmlLocation xl = new XmlLocation();
		assertTrue(xl.parseLocation(new ByteArrayInputStream(out.toByteArray())));
		assertEquals("GX", xl.getNetwork().Code);
		XmlLocation.Source s = xl.getSource();
		assertEquals("GX.20240102030405", s.Event_id);
		assertEquals(1704164645123L, s.O_Time.getTime());
		assertEquals(1704164700500L, s.Save_time.getTime());
		assertEquals("广西南宁", s.Location_cname);
		// Expected rounding: latitude to four decimals (23.51234 to 23.5123), RMS to two (0.456 to
		// 0.46) and magnitude to one (4.25 to 4.3).
		assertEquals(23.5123, s.Lat, 1e-9);
		assertEquals(108.3, s.Lon, 1e-9);
		assertEquals(10.6, s.Depth, 1e-9);
		assertEquals(0.46, s.Rms, 1e-9);
		assertEquals(4.3, s.M, 1e-9);
		assertEquals(2, s.Used_pha);
		assertEquals(2, xl.getPhases().size());
		XmlLocation.Phase p = xl.getPhases().get(1);
		// The empty location ID shows as two spaces between NNS and BHZ; a phase fraction of 40
		// adds 4 ms, giving 1704164650004.
		assertEquals("GX NNS  BHZ Pg 1704164650004", p.Net + " " + p.Sta_code + " " + p.Loc_id + " " + p.Chan_code + " "
				+ p.Phase_name + " " + p.Phase_time.getTime());
		assertEquals("00", xl.getPhases().get(0).Loc_id);

		// A bare element with no location content must be rejected.
		assertFalse(new XmlLocation().parseLocation(new ByteArrayInputStream("<loc/>".getBytes())));
	}
}
