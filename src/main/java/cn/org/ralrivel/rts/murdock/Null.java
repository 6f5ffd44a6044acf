/*
 * Copies point samples unchanged, moving each one lookback positions earlier in the same array.
 */
package cn.org.ralrivel.rts.murdock;

public class Null implements Filter {
	public boolean filt(int point, int lookback, int[] x) {
		for(int i=lookback; i<point+lookback; i++) {
			int result = x[i];
			x[i-lookback] = result;
		}
		return true;
	}
}
