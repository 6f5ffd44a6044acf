package cn.org.ralrivel.rts.murdock;

public class F1 implements Filter {
	/**
	 * First difference of 4-point averages: the newest four samples less the four ending at x[i-8],
	 * so lookback must be at least 8.
	 */
	public boolean filt(int point, int lookback, int[] x) {
		for(int i=lookback; i<point+lookback; i++) {
			int result = x[i]+x[i-1]+x[i-2]+x[i-3]-x[i-5]-x[i-6]-x[i-7]-x[i-8];
			result >>= 2;
			x[i-lookback] = result;
		}
		return true;
	}
}
