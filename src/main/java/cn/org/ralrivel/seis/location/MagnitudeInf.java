package cn.org.ralrivel.seis.location;

/**
 * Local magnitude and the choice of an event's preferred magnitude.
 */
public interface MagnitudeInf {

	public static class Mag {
		public double value;
		/** e.g. "ML", "mb", "mB", "Ms", "Mwp", "Mw" */
		public String type;

		public Mag(double value, String type) {
			this.value = value;
			this.type = type;
		}
	}

	/**
	 * amp: Wood-Anderson simulated ground displacement (unit gain) in um; distKm: distance in km;
	 * netDotSta: "NET.STA". NaN out of range.
	 */
	public double getML(double amp, double distKm, String netDotSta);

	/**
	 * The preferred magnitude among those given (NaN or <= 0 for none); ML when no other is.
	 */
	public Mag getPreferredMag(double ml, double mb, double mB, double ms, double mwp, double mw, double depthKm);
}
