package cn.org.ralrivel.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleFormat {

	private DoubleFormat() {
	}

	/** Fixed point with the given number of decimals, rounded half up, '.' as separator. */
	public static String toString(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
