/*
 * Builds, once for the class, a synthetic event in a temp directory: a NetCDF Green's function
 * table, a station list, a miniSEED archive served over HTTP, and a SEED volume with its .pha
 * file. It then runs AutoMomentTensorInversion in two modes. In one it listens for early-warning
 * origins on JMS and fetches waveforms from the archive; in the other it inverts a SEED folder
 * passed as an argument. Each result is checked against the mechanism in moment_tensor. The static
 * dist and az, filled by inputs(), are also used by eew(). The gf.file property points the
 * inversion at the table until clean() clears it. Further cases check that a failed fetch does not
 * block a later origin and that a foreign serialized class is refused.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.seis.Phase;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.evtformat.seed.ArchiveSeedVolumePlugin;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolumePlugin;
import cn.org.ralrivel.seis.location.StnLocation;
import cn.org.ralrivel.seis.tdmt_inv.PreproccessEvtData;
import cn.org.ralrivel.seis.tdmt_inv.TdmtInvTest;
import cn.org.ralrivel.seis.tdmt_inv.tdmt_inv;
import cn.org.ralrivel.signal.FFTFilter;
import cn.org.ralrivel.signal.cfft99.PrepFFT;
import cn.org.ralrivel.signal.seismograph.Transfer;
import cn.org.ralrivel.util.PropsUtil;

import com.nr.Complex;

import edu.iris.dmc.seedcodec.Steim1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import ucar.ma2.ArrayDouble;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Both modes on synthetics: a double couple at 10 km under 30N 104E seen by three stations, Green's
 * functions for 5, 10 and 15 km that differ in shape, velocity records at 4 Hz with noise (in the
 * archive, ST03's through the shipped SAC pole-zero response instead).
 */
public class AutoMomentTensorInversionTest {

	/**
	 * The fetch-failure test recognises the event's span by comparing a start time to exactly this
	 * value.
	 */
	static final long T0 = 1704164645000L; // 2024-01-02 03:04:05 UTC
	/**
	 * 0.25 s steps, so records() passes 1/DT = 4 samples/s.
	 */
	static final double DT = 0.25;
	/**
	 * Scalar moment 1e15 with strike 120, dip 50 and rake 80, which stored() expects back; DEPTHS
	 * are the three depths of the table.
	 */
	static final double[] MT = TdmtInvTest.mt(1e15, 120, 50, 80), DEPTHS = { 5, 10, 15 };
	static final double[][] POS = { { 30.25, 104.05 }, { 29.85, 104.3 }, { 29.95, 103.7 } };
	static File dir;
	/**
	 * Epicentral distance in km (degrees times 111.19) and azimuth from the source to each of
	 * ST01..ST03.
	 */
	static double[] dist = new double[3], az = new double[3];

	/** Green's function j at depth d and distance r, per N m. */
	static double gf(double d, double r, int j, double t) {
		// The delay is r/8 s (8 km/s) plus d/10 s, plus steps per function: 0.8 s for j % 3 and
		// 0.3 s for j / 3. For example, d = 10, r = 50 and j = 4 give 6.25 + 1 + 0.8 + 0.3 = 8.35
		// s.
		double c = t - (r / 8 + d / 10 + 0.8 * (j % 3) + 0.3 * (j / 3));
		// A Gaussian envelope exp(-c^2/4) around the delay times a 0.3 Hz sine. The amplitude
		// falls as 1/r and varies with sin(j + d), so the three depths differ in shape as well as
		// in time.
		return 1e-17 / r * (1 + 0.5 * Math.sin(j + d)) * Math.exp(-c * c / 4) * Math.sin(2 * Math.PI * 0.3 * c + j);
	}

	/** 512-byte Steim1 records of XX.sta..chan from start (ms). */
	static void records(ByteArrayOutputStream out, String sta, String chan, int[] s, long start) throws Exception {
		out.write(MiniSeedData.records("XX", sta, "  ", chan, start, 1 / DT, s, false));
	}

	/** Counts, with noise, of the displacement u (m) through the pole-zero response rs. */
	static int[] counts(double[] u, Transfer.ResponseStruct rs, Random rnd) {
		PrepFFT.FACT[] pf = new PrepFFT.FACT[1];
		// The FFT length comes from prepFFT for 8 times the sample count, which zero-pads u. Real
		// parts sit in d[0..n) and imaginary parts in d[n..2n), as the loop indexes them.
		int n = PrepFFT.prepFFT(8 * u.length, pf);
		double[] d = new double[2 * n];
		System.arraycopy(u, 0, d, 0, u.length);
		pf[0].fft(d, 0, n, false);
		// Bins 0 to n/2 are multiplied by the pole-zero response at k/(n*DT) Hz; k = n/2 is the 2
		// Hz Nyquist. Each bin is mirrored as its conjugate into n - k, so the inverse transform
		// stays real.
		for (int k = 0; k <= n / 2; k++) {
			Complex y = new Complex(d[k], d[n + k]).mul(FFTFilter.response(rs.zeros, rs.poles, rs.dGain, k / DT / n));
			d[k] = y.re();
			d[n + k] = y.im();
			if (k > 0 && k < n / 2) {
				d[n - k] = y.re();
				d[2 * n - k] = -y.im();
			}
		}
		pf[0].fft(d, 0, n, true);
		// One sample fewer than u, to match the 520 differenced samples; these counts keep u's
		// first sample time, so they start at T0 - 30000.
		int[] s = new int[u.length - 1];
		for (int k = 0; k < s.length; k++)
			s[k] = (int) Math.round(d[k] + rnd.nextGaussian() * 20);
		return s;
	}

	/** A 4096-byte control record of the blockettes. */
	static byte[] control(int seq, char type, String... blockettes) {
		// Six-digit sequence, type character and a space. Each blockette gets its 3-character type
		// and then a 4-digit length that counts those 7 characters: "01002.312" (9 characters)
		// becomes "010" + "0013" + "02.312". The record is padded with spaces to 4096 bytes.
		StringBuilder sb = new StringBuilder(String.format("%06d%c ", seq, type));
		for (String b : blockettes)
			sb.append(b.substring(0, 3)).append(String.format("%04d", b.length() + 4)).append(b.substring(3));
		while (sb.length() < 4096)
			sb.append(' ');
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	@BeforeClass
	public static void inputs() throws Exception {
		dir = Files.createTempDirectory("mti").toFile();
		for (int i = 0; i < 3; i++) {
			SphereUtil.DELTAI d = SphereUtil.deltai(30, 104, POS[i][0], POS[i][1]);
			dist[i] = d.delta * 111.19;
			az[i] = d.az1;
		}
		NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(new File(dir, "gf.nc").getPath());
		// Depth 3 by distance 3 by 480 time samples, which is 120 s at DT.
		Dimension[] dims = { nc.addDimension("depth", 3), nc.addDimension("distance", 3), nc.addDimension("time", 480) };
		nc.addVariable("depth", DataType.DOUBLE, new Dimension[] { dims[0] });
		nc.addVariable("distance", DataType.DOUBLE, new Dimension[] { dims[1] });
		// One variable is declared per name in PreproccessEvtData.GF; the loop below writes
		// indices 0 to 7 of that list.
		for (String g : PreproccessEvtData.GF)
			nc.addVariable(g, DataType.DOUBLE, dims);
		nc.addGlobalAttribute("dt", DT);
		nc.create();
		nc.write("depth", ArrayDouble.factory(DEPTHS));
		// The table distances are exactly the three station distances, so the stations need no
		// interpolation between distances.
		nc.write("distance", ArrayDouble.factory(dist));
		for (int j = 0; j < 8; j++) {
			ArrayDouble.D3 a = new ArrayDouble.D3(3, 3, 480);
			for (int d = 0; d < 3; d++)
				for (int r = 0; r < 3; r++)
					for (int k = 0; k < 480; k++)
						a.set(d, r, k, gf(DEPTHS[d], dist[r], j, k * DT));
			nc.write(PreproccessEvtData.GF[j], a);
		}
		nc.close();

		// velocity in counts (1000 per um/s) from 30 s before the origin, stations in a file and a SEED volume
		Random rnd = new Random(1);
		StringBuilder stations = new StringBuilder();
		ByteArrayOutputStream data = new ByteArrayOutputStream(), archive = new ByteArrayOutputStream();
		File pz = new File(dir, "bb.pz");
		// Copied beside stations.txt so that the list can name it simply as bb.pz.
		Files.copy(new File(PropsUtil.getPath("rts", "cfg"), "SAC_BBVS120.pz").toPath(), pz.toPath());
		Transfer.ResponseStruct rs = new Transfer.ResponseStruct();
		Transfer.readSacPZ(pz.getPath(), rs);
		String[] heads = new String[12];
		for (int i = 0; i < 3; i++) {
			// 521 samples; k = 120 is t = 0, so the traces start 30 s before the origin.
			double[][] g = new double[8][521];
			for (int j = 0; j < 8; j++)
				for (int k = 0; k < 521; k++)
					g[j][k] = gf(10, dist[i], j, (k - 120) * DT);
			// Rotated by the station azimuth: N = R cos a - T sin a and E = R sin a + T cos a,
			// with u[0] kept as Z.
			double[][] u = TdmtInvTest.zrt(MT, g, az[i]);
			double a = Math.toRadians(az[i]);
			double[][] zne = new double[3][];
			zne[0] = u[0];
			zne[1] = new double[521];
			zne[2] = new double[521];
			for (int k = 0; k < 521; k++) {
				zne[1][k] = u[1][k] * Math.cos(a) - u[2][k] * Math.sin(a);
				zne[2][k] = u[1][k] * Math.sin(a) + u[2][k] * Math.cos(a);
			}
			String sta = "ST0" + (i + 1);
			// Heads hold four SEED header texts per station: the station header at 4*i, then one
			// channel header at 4*i + 1 + c for each of Z, N and E.
			heads[4 * i] = String.format("050%-5s%10.6f%11.6f%7.1f   3000sta~0013210102024,001~~NXX", sta, POS[i][0], POS[i][1], 0.0);
			for (int c = 0; c < 3; c++) {
				int[] s = new int[520];
				for (int k = 1; k < 521; k++)
					s[k - 1] = (int) Math.round((zne[c][k] - zne[c][k - 1]) / DT * 1e9 + rnd.nextGaussian() * 20);
				// Starts 125 ms, half a sample, after T0 - 30000, because each difference lies
				// midway between two samples of u.
				records(data, sta, "BH" + "ZNE".charAt(c), s, T0 - 30000 + 125);
				// In the archive, ST03 gets displacement run through the SAC response rather than
				// the differenced velocity.
				if (i == 2)
					records(archive, sta, "BH" + "ZNE".charAt(c), counts(zne[c], rs, rnd), T0 - 30000);
				else
					records(archive, sta, "BH" + "ZNE".charAt(c), s, T0 - 30000 + 125);
				// One line per channel: its code, the station position, 0 and 1000, and bb.pz for
				// ST03 only.
				stations.append(String.format("XX.%s..BH%c %f %f 0 1000%s%n", sta, "ZNE".charAt(c), POS[i][0], POS[i][1],
						i == 2 ? " bb.pz" : ""));
				heads[4 * i + 1 + c] = String.format("052  BH%c0000000~000000%10.6f%11.6f%7.1f", "ZNE".charAt(c), POS[i][0],
						POS[i][1], 0.0);
			}
		}
		Files.writeString(new File(dir, "stations.txt").toPath(), stations);
		Files.write(new File(dir, "archive.mseed").toPath(), archive.toByteArray());

		File seed = new File(dir, "seed");
		seed.mkdir();
		ByteArrayOutputStream vol = new ByteArrayOutputStream();
		vol.write(control(1, 'V', "01002.312"));
		List<String> st = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			st.add(heads[i]);
			// Each channel header (i % 4 > 0) is followed by a blockette 058 carrying 1e9, the
			// same factor the counts were scaled by.
			if (i % 4 > 0)
				st.add(String.format("05800%12.5E%12.5E00", 1e9, 1.0));
		}
		vol.write(control(2, 'S', st.toArray(new String[0])));
		vol.write(data.toByteArray());
		// The volume is the V control record, then the S record with the station headers, then the
		// data records.
		Files.write(new File(seed, "ev.seed").toPath(), vol.toByteArray());
		// The .pha holds a SourceParam, an empty StnLocation array, and then for each station a
		// Vector with one P phase, timed at distance/8 km/s after T0.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(seed, "ev.pha")))) {
			SourceParam src = new SourceParam();
			src.setOriginTime(new Date(T0));
			src.setM(3.5);
			src.setLat(30);
			src.setLon(104);
			// Depth 8 while the synthetics are at 10 km: stored() expects 10, so the depth must
			// come from the inversion, not from here.
			src.setDepth(8);
			oos.writeObject(src);
			oos.writeObject(new StnLocation[0]);
			for (int i = 0; i < 3; i++) {
				Phase p = new Phase();
				p.setNetCode("XX");
				p.setStationCode("ST0" + (i + 1));
				p.setLocId("");
				p.setChanCode("BHZ");
				p.setPhaseName("P");
				p.setPhaseTime(new Date(T0 + Math.round(dist[i] / 8 * 1000)));
				p.setDistance((float) dist[i]);
				Vector<Phase> v = new Vector<Phase>();
				v.add(p);
				oos.writeObject(v);
			}
		}
		System.setProperty("gf.file", new File(dir, "gf.nc").getPath());
	}

	@AfterClass
	public static void clean() throws Exception {
		// The seed folder's files are deleted before the folder itself, because File.delete does
		// not remove a non-empty directory; the files left in dir are deleted next.
		for (File f : new File[] { new File(dir, "seed/ev.seed"), new File(dir, "seed/ev.pha"), new File(dir, "seed") })
			f.delete();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		new File("log/inversionResult.log").delete();
		System.clearProperty("gf.file");
	}

	/** The stored mechanism is the one made, at 10 km, with a high variance reduction. */
	static void stored(JdbcTemplate jdbc, String eventId) {
		// queryForMap fails unless exactly one row matches the event id.
		Map<String, Object> r = jdbc.queryForMap("SELECT * FROM moment_tensor WHERE event_id = ?", eventId);
		assertEquals(10.0, (Double) r.get("depth"), 0);
		assertTrue(r.toString(), (Double) r.get("vr") > 95);
		assertEquals(3, r.get("nsta"));
		// Either nodal plane may be the one made: plane 1 if strike1 is within 10 degrees of 120,
		// otherwise plane 2.
		int p = Math.abs((Double) r.get("strike1") - 120) < 10 ? 1 : 2;
		assertEquals(r.toString(), 120, (Double) r.get("strike" + p), 5);
		assertEquals(50, (Double) r.get("dip" + p), 5);
		assertEquals(80, (Double) r.get("rake" + p), 5);
		// Mw from M0 = 1e15 N m: 2/3 * (15 - 9.1) = 3.93.
		assertEquals(2.0 / 3 * (15 - 9.1), (Double) r.get("mw"), 0.05);
	}

	@Test(timeout = 90000)
	public void earlyWarningOriginIsInvertedFromArchiveWaveforms() throws Exception {
		System.setProperty("broker.url", "vm://mti?broker.persistent=false&broker.useJmx=false");
		// Serves archive.mseed over HTTP on any free port (0); aws.url is set before main builds
		// the context.
		com.sun.net.httpserver.HttpServer aws = new standin.ArchiveWaveServer(new File(dir, "archive.mseed").getPath()).start(0);
		System.setProperty("aws.url", "http://localhost:" + aws.getAddress().getPort() + "/query");
		// nanoTime makes the id unique, so the row checked and deleted is only this run's.
		String id = "XX." + System.nanoTime() + ".0000";
		AutoMomentTensorInversion.main(new String[0]);
		JdbcTemplate jdbc = new JdbcTemplate(AutoMomentTensorInversion.ctx.getBean(javax.sql.DataSource.class));
		Connection con = new ActiveMQConnectionFactory(System.getProperty("broker.url")).createConnection();
		try {
			AutoMomentTensorInversion mti = AutoMomentTensorInversion.ctx.getBean(AutoMomentTensorInversion.class);
			((ArchiveSeedVolumePlugin) mti.getAwsSeedVolume().getSeedVolumePlugin())
					.setStationFile(new File(dir, "stations.txt").getPath());
			mti.getParameters().np = new int[] { 15, 15, 15 };
			con.start();
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The inversion result arrives on this topic as a serialized tdmt_inv.
			MessageConsumer results = s.createConsumer(s.createTopic("topic/rts/location"));
			DefaultMessageListenerContainer c = AutoMomentTensorInversion.ctx.getBean(DefaultMessageListenerContainer.class);
			for (int i = 0; i < 100 && !c.isRegisteredWithDestination(); i++)
				Thread.sleep(100);
			RtsOriginSenderImpl sender = new RtsOriginSenderImpl();
			sender.setJmsTemplate(mti.getJmsTemplate());
			// The origin is at T0, matching the archive span; eew gives ST04 500 km, and stored()
			// expects 3 stations.
			sender.send(eew(id, T0));

			BytesMessage m = (BytesMessage) results.receive(85000);
			byte[] b = new byte[(int) m.getBodyLength()];
			m.readBytes(b);
			tdmt_inv t = (tdmt_inv) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
			assertEquals(id, t.eventId);
			// The magnitude 3.5 is the m_med and ml_avg that eew puts on the origin.
			assertEquals(3.5, t.M[0], 0);
			stored(jdbc, id);
			// The image may be written after the message is sent, so this waits up to 5 s for it.
			for (int i = 0; i < 50 && new File("log/" + id + ".png").length() == 0; i++)
				Thread.sleep(100);
			assertTrue(new File("log/" + id + ".png").length() > 0);
		} finally {
			con.close();
			AutoMomentTensorInversion.ctx.getBean(DefaultMessageListenerContainer.class).stop();
			jdbc.update("DELETE FROM moment_tensor WHERE event_id = ?", id);
			new File("log/" + id + ".png").delete();
			((org.springframework.context.ConfigurableApplicationContext) AutoMomentTensorInversion.ctx).close();
			aws.stop(0);
		}
	}

	/** The phases of the .pha carry no SNR: it is measured on the data. */
	@Test(timeout = 60000)
	public void seedFolderIsInverted() throws Exception {
		// A folder argument makes the inversion run over the SEED files in it; the event id
		// checked below is the file name ev.seed.
		AutoMomentTensorInversion.main(new String[] { new File(dir, "seed").getPath() });
		JdbcTemplate jdbc = new JdbcTemplate(AutoMomentTensorInversion.ctx.getBean(javax.sql.DataSource.class));
		try {
			stored(jdbc, "ev.seed");
			assertTrue(new File("log/ev.seed.png").length() > 0);
		} finally {
			jdbc.update("DELETE FROM moment_tensor WHERE event_id = ?", "ev.seed");
			new File("log/ev.seed.png").delete();
			((org.springframework.context.ConfigurableApplicationContext) AutoMomentTensorInversion.ctx).close();
		}
	}

	/** An early-warning origin at t of the synthetic event (its stations ST01-ST03, ST04 too far). */
	static RtsOrigin eew(String id, long t) {
		RtsOrigin o = new RtsOrigin();
		o.id = o.eventId = id;
		o.md5hash = "EEW";
		o.originTime = new Date(t);
		o.lat = 30;
		o.lon = 104;
		o.depth = 8;
		o.rms_res = 0.5f;
		o.m_med = o.ml_avg = 3.5;
		o.arr = new ArrayList<RtsPhase>();
		for (int i = 0; i < 4; i++) {
			RtsPhase p = new RtsPhase();
			p.setNetCode("XX");
			p.setStationCode("ST0" + (i + 1));
			// Distances for ST01 to ST03 come from inputs(); ST04 is placed 500 km away.
			p.setDistance(i < 3 ? (float) dist[i] : 500);
			p.setPhaseTime(new Date(t + 5000));
			o.arr.add(p);
		}
		return o;
	}

	/** An origin whose waveforms could not be fetched is given up; the one waiting after it is still inverted. */
	@Test(timeout = 150000)
	public void failedFetchHoldsUpNoOtherOrigin() throws Exception {
		System.setProperty("broker.url", "vm://mti2?broker.persistent=false&broker.useJmx=false");
		com.sun.net.httpserver.HttpServer aws = new standin.ArchiveWaveServer(new File(dir, "archive.mseed").getPath()).start(0);
		System.setProperty("aws.url", "http://localhost:" + aws.getAddress().getPort() + "/query");
		// ids such that the failed one comes first in the waiting list
		String bad, good;
		// Keeps drawing pairs of nanoTime ids until iterating a ConcurrentHashMap of capacity 32
		// yields bad before good.
		Map<String, Integer> order = new ConcurrentHashMap<String, Integer>(32);
		do {
			order.clear();
			order.put(bad = "XX." + System.nanoTime() + ".0000", 0);
			order.put(good = "XX." + System.nanoTime() + ".0000", 0);
		} while (!order.keySet().iterator().next().equals(bad));
		AutoMomentTensorInversion.main(new String[0]);
		JdbcTemplate jdbc = new JdbcTemplate(AutoMomentTensorInversion.ctx.getBean(javax.sql.DataSource.class));
		Connection con = new ActiveMQConnectionFactory(System.getProperty("broker.url")).createConnection();
		try {
			AutoMomentTensorInversion mti = AutoMomentTensorInversion.ctx.getBean(AutoMomentTensorInversion.class);
			SeedVolume sv = mti.getAwsSeedVolume();
			ArchiveSeedVolumePlugin archive = (ArchiveSeedVolumePlugin) sv.getSeedVolumePlugin();
			archive.setStationFile(new File(dir, "stations.txt").getPath());
			// the archive fails for any span but the event's
			sv.setSeedVolumePlugin(new SeedVolumePlugin() {
				Date start;

				public void cleanUpSource() {
					archive.cleanUpSource();
				}

				public void setSource(Date start, Date end) {
					this.start = start;
					archive.setSource(start, end);
				}

				public void setPreFetchSize(int seconds) {
					archive.setPreFetchSize(seconds);
				}

				public boolean read(SeedVolume v) {
					if (start.getTime() != T0)
						throw new IllegalStateException("archive unreachable");
					return archive.read(v);
				}
			});
			mti.getParameters().np = new int[] { 15, 15, 15 };
			con.start();
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer results = s.createConsumer(s.createTopic("topic/rts/location"));
			DefaultMessageListenerContainer c = AutoMomentTensorInversion.ctx.getBean(DefaultMessageListenerContainer.class);
			for (int i = 0; i < 100 && !c.isRegisteredWithDestination(); i++)
				Thread.sleep(100);
			RtsOriginSenderImpl sender = new RtsOriginSenderImpl();
			sender.setJmsTemplate(mti.getJmsTemplate());
			// bad is sent first, and its span (T0 + 60 s) makes read throw; good follows at T0.
			sender.send(eew(bad, T0 + 60000));
			sender.send(eew(good, T0));

			// Only good can yield a result; a null after 120 s fails the assertion below.
			BytesMessage m = (BytesMessage) results.receive(120000);
			assertNotNull(good + " not inverted", m);
			byte[] b = new byte[(int) m.getBodyLength()];
			m.readBytes(b);
			assertEquals(good, ((tdmt_inv) new ObjectInputStream(new ByteArrayInputStream(b)).readObject()).eventId);
			for (int i = 0; i < 50 && new File("log/" + good + ".png").length() == 0; i++)
				Thread.sleep(100);
		} finally {
			con.close();
			AutoMomentTensorInversion.ctx.getBean(DefaultMessageListenerContainer.class).stop();
			jdbc.update("DELETE FROM moment_tensor WHERE event_id = ?", good);
			new File("log/" + good + ".png").delete();
			((org.springframework.context.ConfigurableApplicationContext) AutoMomentTensorInversion.ctx).close();
			aws.stop(0);
		}
	}

	/** A message of a class outside the suite's messages is refused before it is built. */
	@Test
	public void foreignClassInMessageIsRefused() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// A java.net.URI is serializable but is not one of the suite's message classes.
		new ObjectOutputStream(bo).writeObject(new URI("http://localhost/"));
		ActiveMQBytesMessage m = new ActiveMQBytesMessage();
		m.writeBytes(bo.toByteArray());
		// reset makes the body read-only and rewinds it, so that onMessage can read the bytes just
		// written.
		m.reset();
		LogCapture log = new LogCapture(AutoMomentTensorInversion.class);
		try {
			new AutoMomentTensorInversion(true).onMessage(m);
			// "REJECTED" is a status name of java.io.ObjectInputFilter, so the filter turned the
			// URI down before building it.
			assertTrue(log.messages.toString(), log.messages.contains("filter status: REJECTED"));
		} finally {
			log.close();
		}
	}
}
