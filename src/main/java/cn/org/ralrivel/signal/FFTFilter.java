package cn.org.ralrivel.signal;

import cn.org.ralrivel.signal.cfft99.PrepFFT;
import com.nr.Complex;

/**
 * Seismograph simulation in the frequency domain: apply() turns a velocity trace, in place, into
 * the displacement seismogram of the target instrument, whose response is scaled to unit gain in
 * its pass band (so amplitudes stay in the trace's ground units).
 */
public class FFTFilter {

	private static final double TWO_PI = 2 * Math.PI;

	/** WWSSN short period: seismometer 1.0 s and galvanometer 0.75 s, both critically damped; gain 1 at 1 Hz. */
	public static final FFTFilter WWSSN_SP_VEL = new FFTFilter(new Complex[] { c(0, 0), c(0, 0) },
			new Complex[] { c(-TWO_PI, 0), c(-TWO_PI, 0), c(-TWO_PI / 0.75, 0), c(-TWO_PI / 0.75, 0) }, 1.0);

	/** Wood-Anderson (IASPEI standard: 0.8 s, damping 0.8), gain 1 at high frequency (magnification left out). */
	public static final FFTFilter WoodAnderson_VEL = new FFTFilter(new Complex[] { c(0, 0) },
			new Complex[] { c(-0.8 * TWO_PI / 0.8, 0.6 * TWO_PI / 0.8), c(-0.8 * TWO_PI / 0.8, -0.6 * TWO_PI / 0.8) }, 0);

	private final Complex[] zeros, poles;
	private final double a0;

	/** zeros/poles (rad/s) of response/s, i.e. from velocity; unit displacement gain at fNorm Hz, or at high frequency when fNorm is 0. */
	private FFTFilter(Complex[] zeros, Complex[] poles, double fNorm) {
		this.zeros = zeros;
		this.poles = poles;
		a0 = fNorm > 0 ? 1 / (TWO_PI * fNorm * normalf(zeros, poles, 1, fNorm)) : 1;
	}

	/** Filters trc (sampled at srate) in place: 5 % cosine taper at each end, zero pad to twice its length. */
	public void apply(double[] trc, double srate) {
		int n = trc.length;
		PrepFFT.FACT[] pf = new PrepFFT.FACT[1];
		int nfft = PrepFFT.prepFFT(2 * n, pf);
		double[] d = new double[2 * nfft];
		System.arraycopy(trc, 0, d, 0, n);
		Numeric.taper(d, n, n / 20);
		pf[0].fft(d, 0, nfft, false);
		for (int k = 0; k <= nfft / 2; k++) {
			Complex x = c(d[k], d[nfft + k]).mul(response(zeros, poles, a0, k * srate / nfft));
			d[k] = x.re();
			d[nfft + k] = x.im();
			if (k > 0 && k < nfft / 2) {
				d[nfft - k] = x.re();
				d[2 * nfft - k] = -x.im();
			}
		}
		pf[0].fft(d, 0, nfft, true);
		System.arraycopy(d, 0, trc, 0, n);
	}

	/** A0 * prod(s - zeros) / prod(s - poles) at s = i*2*pi*freq (freq in Hz, roots in rad/s). */
	public static Complex response(Complex[] zeros, Complex[] poles, double A0, double freq) {
		Complex s = c(0, TWO_PI * freq), r = c(A0, 0);
		for (Complex z : zeros)
			r = r.mul(s.sub(z));
		for (Complex p : poles)
			r = r.div(s.sub(p));
		return r;
	}

	/** |response| at freq Hz: about 1 when A0 normalises the response there. */
	public static double normalf(Complex[] zeros, Complex[] poles, double A0, double freq) {
		return response(zeros, poles, A0, freq).abs();
	}

	private static Complex c(double re, double im) {
		return new Complex(re, im);
	}
}
