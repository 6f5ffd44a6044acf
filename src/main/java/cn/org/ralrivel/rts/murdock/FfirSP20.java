package cn.org.ralrivel.rts.murdock;

public class FfirSP20 implements Filter {
	/**
	 * Short-period FIR for 20 sps: binomial smoothing less its copy 4 samples later, passing
	 * about 1-4 Hz. Reads back to x[i-7], so lookback must be at least 7.
	 */
	public boolean filt(int point, int lookback, int[] x) {
		for(int i=lookback; i<point+lookback; i++) {
			int result = x[i]+x[i-3]-x[i-4]-x[i-7];
			result += (x[i-1]+x[i-2]-x[i-5]-x[i-6])*3;
			result >>= 3;
			x[i-lookback] = result;
		}
		return true;
	}
}
