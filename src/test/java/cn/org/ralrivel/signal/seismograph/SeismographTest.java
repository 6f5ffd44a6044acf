/*
 * Checks seismograph processing on 1 Hz sines sampled at 100 samples/s. It covers integration that
 * removes an offset, pseudo-spectral response, the gma pipeline with a pole-zero response,
 * intensity formulas and reading SAC pole-zero files with their error codes.
 */
package cn.org.ralrivel.signal.seismograph;

import static org.junit.Assert.assertEquals;

import cn.org.ralrivel.signal.cfft99.PrepFFT;
import com.nr.Complex;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeismographTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 1 Hz sine at 100 samples/s on a constant offset.
	 */
	static double[] sine(double amp, double offset, int n) {
		double[] x = new double[n];
		for (int i = 0; i < n; i++)
			x[i] = offset + amp * Math.sin(2 * Math.PI * i / 100);
		return x;
	}

	static double peak(double[] y, int from, int to) {
		double m = 0;
		for (int i = from; i < to; i++)
			m = Math.max(m, Math.abs(y[i]));
		return m;
	}

	@Test
	public void integrationOfA1HzSineWithOffset() {
		double[] v = new IntFilter(100, 1.0, 0.998).filter(sine(1, 500, 12000));
		double[] d = new IntFilter(100, 1.0, 0.998).filter(v);
		// One integration scales a 1 Hz amplitude by 1/(2π) ≈ 0.159 and two by 1/(2π)² ≈ 0.0253,
		// with the offset of 500 removed; the peaks are taken over the last 2000 samples.
		assertEquals(1 / (2 * Math.PI), peak(v, 10000, 12000), 0.002);
		assertEquals(1 / Math.pow(2 * Math.PI, 2), peak(d, 10000, 12000), 0.0005);
	}

	@Test
	public void psaOfAResonantSineIsItsAmplitudeOverTwiceTheDamping() {
		double[] acc = sine(1, 0, 6000);
		// A resonant input of amplitude 1 is expected to peak at 10, which is 1/(2 × 0.05).
		assertEquals(10, peak(WAFilter.buildFilter("RST10", "LG", 1).filter(acc), 4000, 6000), 0.2);

		// response 100*s^2 (counts per m of displacement) makes the raw counts ground acceleration in cm/s^2
		Transfer.ResponseStruct pz = new Transfer.ResponseStruct();
		pz.dGain = 100;
		pz.zeros = new Complex[] { new Complex(0, 0), new Complex(0, 0) };
		pz.poles = new Complex[0];
		// len is the FFT size plus 2, and proc holds six series of len values each.
		int nfft = PrepFFT.prepFFT(12000, new PrepFFT.FACT[1]), len = nfft + 2;
		double[] proc = new double[6 * len];
		double[][] f = new double[6][len / 2];
		int[] pad = { -1 }, n = new int[1];
		int rc = GMAnalyzer.gma(acc, acc.length, 0.01, pz, new double[] { 0.05, 0.1, 45, 50 }, 0, pad, n,
				new double[] { 0.3, 1.0, 3.0 }, 3, new double[] { 0.05 }, 1, proc, len, f[0], f[1], f[2], f[3], f[4],
				f[5], new double[6 * len]);
		// gma must return 0, and n minus the padding must equal the input length.
		assertEquals(0, rc);
		assertEquals(acc.length, n[0] - pad[0]);
		// Series 0 must be the input acceleration of 1, series 1 the velocity of 1/(2π), and
		// series 4 the 1 s response of about 10.
		assertEquals(1, peak(proc, 2000, 4000), 0.02);
		assertEquals(1 / (2 * Math.PI), peak(proc, len + 2000, len + 4000), 0.005);
		assertEquals(10, peak(proc, 4 * len + 4000, 4 * len + 5500), 0.3);
	}

	@Test
	public void intensityOfKnownPeaksFollowsTheFormulas() {
		// log10(0.1) is -1, so the first case gives 9.77 - 3.00 = 6.77.
		assertEquals(3.00 * Math.log10(0.1) + 9.77, ChinaIntensity.getIntensity(1.0, 0.1), 1e-9);
		// This case averages two formulas: (6.59 - 3.17 + 9.77 - 6.00)/2 = 3.595, which
		// getIntensity0 gives as 4.
		assertEquals((3.17 * Math.log10(0.1) + 6.59 + 3.00 * Math.log10(0.01) + 9.77) / 2,
				ChinaIntensity.getIntensity(0.1, 0.01), 1e-9);
		assertEquals(4, ChinaIntensity.getIntensity0(0.1, 0.01));
		// Zero input must give 1.0.
		assertEquals(1.0, ChinaIntensity.getIntensity(0, 0), 0);

		// 1 m/s^2 at 1 Hz: PGA 100 cm/s^2, PGV 15.9 cm/s, blended MMI 5.9
		MMIntensity mmi = new MMIntensity();
		mmi.setInputAcc(sine(1, 0, 6000), sine(1, 0, 6000), 100);
		// The blended value of 5.9 must come out as 6.
		assertEquals(6, mmi.getMMI());
	}

	@Test
	public void transferReadsASacPoleZeroFile() throws Exception {
		File pzFile = tmp.newFile("SAC.pz");
		// Three zeros are declared but none are listed, so all three are expected at the origin.
		Files.writeString(pzFile.toPath(), "* test\nZEROS 3\nPOLES 2\n-0.037 0.037\n-0.037 -0.037\nCONSTANT 1.5e9\n");
		Transfer.ResponseStruct rs = new Transfer.ResponseStruct();
		assertEquals(0, Transfer.readSacPZ(pzFile.getPath(), rs));
		assertEquals(3, rs.zeros.length);
		assertEquals(0, rs.zeros[2].abs(), 0);
		assertEquals(-0.037, rs.poles[1].im(), 0);
		assertEquals(1.5e9, rs.dGain, 0);

		Files.writeString(pzFile.toPath(), "ZEROS 1\nPOLES two\n");
		// An unreadable pole count must give -2 and a missing file -4.
		assertEquals(-2, Transfer.readSacPZ(pzFile.getPath(), rs));
		assertEquals(-4, Transfer.readSacPZ(new File(tmp.getRoot(), "none.pz").getPath(), rs));
	}
}
