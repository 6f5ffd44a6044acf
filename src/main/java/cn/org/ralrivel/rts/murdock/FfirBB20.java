package cn.org.ralrivel.rts.murdock;

public class FfirBB20 implements Filter {
	/**
	 * Broadband FIR for 20 sps: the centre pair less the 32-sample mean around it, a high pass
	 * from about 0.5 Hz. Reads back to x[i-34]; lookback 38 is enough.
	 */
	public boolean filt(int point, int lookback, int[] x) {
		for(int i=lookback; i<point+lookback; i++) {
			int result = (x[i-18]+x[i-19])<<4;
			for(int j=3; j<35; j++)
				result -= x[i-j];
			result >>= 4;
			x[i-lookback] = result;
		}
		return true;
	}
}
