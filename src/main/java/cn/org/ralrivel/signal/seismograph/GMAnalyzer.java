package cn.org.ralrivel.signal.seismograph;

import cn.org.ralrivel.signal.FFTFilter;
import cn.org.ralrivel.signal.cfft99.PrepFFT;
import com.nr.Complex;

/**
 * Ground motion from one trace: the instrument response is divided out in the frequency domain,
 * then ground acceleration (cm/s^2), velocity (cm/s), displacement (cm) and the pseudo-spectral
 * acceleration (cm/s^2) of damped oscillators are formed.
 */
public class GMAnalyzer {

	/**
	 * raw[0..nRaw): counts, sample interval delta (s); pz: displacement response (m to counts).
	 * taperFreqs f0 < f1 <= f2 < f3 (Hz): cosine frequency taper, 0 outside [f0, f3], 1 in [f1, f2].
	 * tTaper: longest cosine taper (s) on the data next to each gap (a run of zeros) and the trace ends; 0 for none.
	 * padLen[0] &lt; 0 lets gma choose the zero pad (the slowest oscillator rings down to 1 %, and at
	 * least 1/f0); out: the zeros after the analysed samples, nfft[0] - min(nRaw, nfft[0] - pad).
	 * procData rows of lenProc, valid over [0, nfft): 0 acceleration, 1 velocity, 2 displacement,
	 * 3 + isp*nsd + isd the PSA of period spectPer[isp] and damping spectDamp[isd].
	 * fAcc, fInt, fPsa ((nfft+2)/2 each) and work (2*nfft) are scratch.
	 * Returns 0, -1 out of memory, -3 invalid arguments, -4 no FFT length.
	 */
	public static int gma(double[] raw, int nRaw, double delta, Transfer.ResponseStruct pz, double[] taperFreqs,
			double tTaper, int[] padLen, int[] nfft, double[] spectPer, int nsp, double[] spectDamp, int nsd,
			double[] procData, int lenProc, double[] fAccR, double[] fAccI, double[] fIntR, double[] fIntI,
			double[] fPsaR, double[] fPsaI, double[] work) {
		if (raw == null || pz == null || pz.zeros == null || nRaw < 1 || nRaw > raw.length || delta <= 0
				|| lenProc < 4 || procData.length < (3 + nsp * nsd) * lenProc)
			return -3;
		try {
			int pad = padLen[0];
			if (pad < 0) {
				double sec = 1 / taperFreqs[0];
				for (int i = 0; i < nsp; i++)
					for (int j = 0; j < nsd; j++)
						sec = Math.max(sec, Math.log(100) * spectPer[i] / (2 * Math.PI * spectDamp[j]));
				pad = (int) Math.ceil(sec / delta);
			}
			PrepFFT.FACT[] pf = new PrepFFT.FACT[1];
			int n = PrepFFT.prepFFT(nRaw + pad, pf);
			if (n > lenProc - 2 || n < 0)
				n = PrepFFT.prepFFT(Integer.highestOneBit(lenProc - 2), pf);
			if (n < 0)
				return -4;
			if (pad >= n || work.length < 2 * n || fAccR.length <= n / 2)
				return -3;
			int nProc = Math.min(nRaw, n - pad);
			nfft[0] = n;
			padLen[0] = n - nProc;

			java.util.Arrays.fill(work, 0, 2 * n, 0);
			System.arraycopy(raw, 0, work, 0, nProc);
			taperGaps(work, nProc, (int) (tTaper / delta));
			pf[0].fft(work, 0, n, false);
			for (int k = 0; k <= n / 2; k++) {
				double f = k / (n * delta), w = 2 * Math.PI * f, t = taper(taperFreqs, f);
				Complex h = FFTFilter.response(pz.zeros, pz.poles, pz.dGain, f);
				Complex d = t == 0 || h.abs() == 0 ? new Complex(0, 0)
						: new Complex(100 * t * work[k], 100 * t * work[n + k]).div(h);
				fIntR[k] = d.re();
				fIntI[k] = d.im();
				fAccR[k] = -w * w * d.re();
				fAccI[k] = -w * w * d.im();
			}
			row(pf[0], n, fAccR, fAccI, work, procData, 0);
			for (int k = 0; k <= n / 2; k++) {
				double w = 2 * Math.PI * k / (n * delta);
				fPsaR[k] = -w * fIntI[k];
				fPsaI[k] = w * fIntR[k];
			}
			row(pf[0], n, fPsaR, fPsaI, work, procData, lenProc);
			row(pf[0], n, fIntR, fIntI, work, procData, 2 * lenProc);
			for (int i = 0; i < nsp; i++)
				for (int j = 0; j < nsd; j++) {
					double w0 = 2 * Math.PI / spectPer[i];
					for (int k = 0; k <= n / 2; k++) {
						double w = 2 * Math.PI * k / (n * delta);
						Complex g = new Complex(-w0 * w0, 0).div(new Complex(w0 * w0 - w * w, 2 * spectDamp[j] * w0 * w));
						Complex a = new Complex(fAccR[k], fAccI[k]).mul(g);
						fPsaR[k] = a.re();
						fPsaI[k] = a.im();
					}
					row(pf[0], n, fPsaR, fPsaI, work, procData, (3 + i * nsd + j) * lenProc);
				}
			return 0;
		} catch (OutOfMemoryError e) {
			return -1;
		}
	}

	/** Inverse FFT of the one-sided spectrum (sr, si)[0..n/2] into out[off..off+n). */
	private static void row(PrepFFT.FACT pf, int n, double[] sr, double[] si, double[] work, double[] out, int off) {
		for (int k = 0; k <= n / 2; k++) {
			work[k] = sr[k];
			work[n + k] = si[k];
			if (k > 0 && k < n / 2) {
				work[n - k] = sr[k];
				work[2 * n - k] = -si[k];
			}
		}
		pf.fft(work, 0, n, true);
		System.arraycopy(work, 0, out, off, n);
	}

	private static double taper(double[] f, double x) {
		if (x < f[0] || x > f[3])
			return 0;
		if (x < f[1])
			return 0.5 * (1 - Math.cos(Math.PI * (x - f[0]) / (f[1] - f[0])));
		if (x > f[2])
			return 0.5 * (1 + Math.cos(Math.PI * (x - f[2]) / (f[3] - f[2])));
		return 1;
	}

	/** Cosine taper of at most nt samples at both ends of each stretch of data between gaps (two or more zeros). */
	private static void taperGaps(double[] x, int n, int nt) {
		if (nt <= 0)
			return;
		for (int s = 0, i = 0; i <= n; i++) {
			if (i < n && !(x[i] == 0 && i + 1 < n && x[i + 1] == 0))
				continue;
			int m = Math.min(nt, (i - s) / 2);
			for (int k = 0; k < m; k++) {
				double w = 0.5 * (1 - Math.cos(Math.PI * k / m));
				x[s + k] *= w;
				x[i - 1 - k] *= w;
			}
			while (i < n && x[i] == 0)
				i++;
			s = i;
		}
	}
}
