package cn.org.ralrivel.rts.murdock;

public class FfirSP40 implements Filter {
	/**
	 * Reads back to x[i-16], so lookback must be at least 16; output lands lookback slots earlier,
	 * in place.
	 */
	public boolean filt(int point, int lookback, int[] x) {
		for(int i=lookback; i<point+lookback; i++) {
			// short-period FIR: weighted taps, scaled down by 16 at the end
		    int result = -x[i-10]-x[i-12]-x[i-14]-x[i-16];
			result += (x[i]+x[i-2]+x[i-4]+x[i-6]-x[i-11]-x[i-12]-x[i-14]-x[i-15])<<1;
			result += (x[i-1]+x[i-2]+x[i-4]+x[i-5]-x[i-13])<<2;
			result += x[i-3]<<3;
  		    result >>=4;
			x[i-lookback] = result;
		}
		return true;
	}
}
