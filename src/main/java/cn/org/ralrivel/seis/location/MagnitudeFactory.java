/*
 * Hands out the magnitude formulas behind MagnitudeInf, a new Magnitude per call.
 */
package cn.org.ralrivel.seis.location;

public class MagnitudeFactory {

	private MagnitudeFactory() {
	}

	public static MagnitudeInf newMagnitude() {
		return new Magnitude();
	}
}
