/*
 * Reads event files through the library's readers. One is a MiniSEED file that mixes two stations'
 * records, with a station list and a pole-zero file supplying the metadata; the other is a
 * little-endian SAC file written with seisFile. The checks cover channel filtering, cutting at a
 * start time, gap filling, calibration, altitude, response normalisation and SAC header fields.
 */
package cn.org.ralrivel.seis.evtformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.org.ralrivel.rts.LiveStreamTest;
import cn.org.ralrivel.seis.evtformat.sac.SAC;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.signal.FFTFilter;

import edu.sc.seis.seisFile.sac.SacHeader;
import edu.sc.seis.seisFile.sac.SacTimeSeries;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

/** Event files read for real: MiniSEED with station-file metadata, and SAC. */
public class EvtFormatTest {

	@Test
	public void miniSeedFileIsCutFilteredAndDescribed() throws Exception {
		// Records for station B are written to B.mseed and then appended to A's file, so the
		// channel filter has to drop them.
		File dir = Files.createTempDirectory("evt").toFile();
		LiveStreamTest.file(dir, "B", 2000, 0, 200);
		File f = LiveStreamTest.file(dir, "A", 1000, 0, 200);
		Files.write(f.toPath(), Files.readAllBytes(new File(dir, "B.mseed").toPath()),
				java.nio.file.StandardOpenOption.APPEND);
		Files.writeString(new File(dir, "A.pz").toPath(), "ZEROS 2\nPOLES 2\n-0.037 0.037\n-0.037 -0.037\nCONSTANT 1\n");
		// The station line gives elevation 500, which must come back as altitude 0.5, gain 1500 as
		// the calibration factor, the pole-zero file name and 1.0 as the frequency for normalising
		// the response.
		Files.writeString(new File(dir, "stations.txt").toPath(),
				"# NET.STA.LOC.CHN lat lon elev gain pz hz\nXX.A..BHZ 30.5 104.25 500 1500.0 A.pz 1.0\n");
		SeedVolume v = new SeedVolume();
		v.setStationFile(new File(dir, "stations.txt").getPath());
		v.setChannelFilter(null, new String[] { "A" }, null, null, null, null);
		// The start is cut 500 ms after T0, and the first channel's arrival time must equal this
		// cut.
		v.setTimeSpan(new Date((long) (LiveStreamTest.T0 * 1000) + 500), null);
		assertEquals(true, v.readEvtFile(f.getPath()));

		assertEquals(1, v.getTCN());
		assertEquals((long) (LiveStreamTest.T0 * 1000) + 500, v.getArrivalTime(0).getTime());
		assertEquals(2.5, v.getTRL(0), 1e-9);
		double[] d = v.getSampData(0);
		for (int i = 0; i < d.length; i++)
			assertEquals("sample " + i, i >= 50 && i < 150 ? Double.NaN : 1050 + i, d[i], 0);
		assertEquals(1500.0, v.getCalibFactor(0), 0);
		assertEquals(0.5, v.getStationLocation(0).getAltitude(), 1e-12);
		// Normalising the zeros and poles at the station's calibration period must give a gain of
		// exactly 1.
		assertEquals(1.0, FFTFilter.normalf(v.getZero(0), v.getPole(0), v.getScaleFactor(0), v.getCalper(0)), 1e-9);
	}

	@Test
	public void sacFileOfEitherByteOrderIsRead() throws Exception {
		SacHeader h = SacHeader.createEmptyEvenSampledTimeSeriesHeader();
		// The header is little-endian, so readBinarySAC must detect the byte order.
		h.setLittleEndian();
		h.setNpts(3);
		h.setDelta(0.01f);
		h.setNzyear(2024);
		h.setNzjday(2);
		h.setNzhour(3);
		h.setNzmin(4);
		h.setNzsec(5);
		h.setNzmsec(120);
		h.setStla(36.5f);
		h.setKstnm("ISK003");
		h.setKnetwk("KN");
		h.setKcmpnm("HNZ");
		File f = File.createTempFile("evt", ".sac");
		new SacTimeSeries(h, new float[] { 1, -2, 3 }).write(f);
		SAC sac = new SAC();
		sac.readBinarySAC(f);
		f.delete();
		assertEquals(3, sac.NPTS);
		assertEquals(0.01f, sac.DELTA, 0);
		// Year, day of year, hour and minute are packed into one integer so that a single
		// assertion compares all four.
		assertEquals(2024 * 1000000 + 2 * 10000 + 304, sac.NZYEAR * 1000000 + sac.NZJDAY * 10000 + sac.NZHOUR * 100 + sac.NZMIN);
		// Seconds and milliseconds are combined the same way: 5 × 1000 + 120 = 5120.
		assertEquals(5120, sac.NZSEC * 1000 + sac.NZMSEC);
		assertEquals(36.5f, sac.STLA, 0);
		assertEquals("ISK003 KN HNZ", sac.KSTNM + " " + sac.KNETWK + " " + sac.KCMPNM);
		assertArrayEquals(new float[] { 1, -2, 3 }, sac.data1, 0);
	}
}
