package cn.org.ralrivel.signal.cfft99;

/** FFT lengths (powers of two) and their transforms. */
public class PrepFFT {

	/** The plan of one FFT length: its twiddle factors. */
	public static class FACT {

		private final int n;
		private final double[] cos, sin;

		FACT(int n) {
			this.n = n;
			cos = new double[n / 2];
			sin = new double[n / 2];
			for (int k = 0; k < n / 2; k++) {
				cos[k] = Math.cos(2 * Math.PI * k / n);
				sin[k] = Math.sin(2 * Math.PI * k / n);
			}
		}

		/**
		 * In-place complex FFT of the n values with real parts at d[re..re+n) and imaginary parts at
		 * d[im..im+n); forward uses exp(-i..), the inverse divides by n.
		 */
		public void fft(double[] d, int re, int im, boolean inverse) {
			for (int i = 1, j = 0; i < n; i++) {
				int bit = n >> 1;
				for (; (j & bit) != 0; bit >>= 1)
					j ^= bit;
				j ^= bit;
				if (i < j) {
					double t = d[re + i];
					d[re + i] = d[re + j];
					d[re + j] = t;
					t = d[im + i];
					d[im + i] = d[im + j];
					d[im + j] = t;
				}
			}
			double sg = inverse ? 1 : -1;
			for (int len = 2; len <= n; len <<= 1) {
				int h = len / 2, step = n / len;
				for (int i = 0; i < n; i += len)
					for (int k = 0; k < h; k++) {
						double wr = cos[k * step], wi = sg * sin[k * step];
						int a = i + k, b = a + h;
						double xr = d[re + b] * wr - d[im + b] * wi, xi = d[re + b] * wi + d[im + b] * wr;
						d[re + b] = d[re + a] - xr;
						d[im + b] = d[im + a] - xi;
						d[re + a] += xr;
						d[im + a] += xi;
					}
			}
			if (inverse)
				for (int i = 0; i < n; i++) {
					d[re + i] /= n;
					d[im + i] /= n;
				}
		}
	}

	/** Returns the smallest power of two >= n (at least 2) and puts its plan in pf[0]; -1 for n out of range. */
	public static int prepFFT(int n, FACT[] pf) {
		if (n < 1 || n > 1 << 30)
			return -1;
		int nfft = 2;
		while (nfft < n)
			nfft <<= 1;
		pf[0] = new FACT(nfft);
		return nfft;
	}
}
