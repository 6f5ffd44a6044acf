/*
 * Averages each sample with its three predecessors (sum shifted right by 2), writing results
 * lookback positions earlier in place.
 */
package cn.org.ralrivel.rts.murdock;

public class Ffpav implements Filter {
	public boolean filt(int point, int lookback, int[] x) {
		for(int i=lookback; i<point+lookback; i++) {
			// four-point moving average
			int result = x[i]+x[i-1]+x[i-2]+x[i-3];
			result >>= 2;
			x[i-lookback] = result;
		}
		return true;
	}
}
