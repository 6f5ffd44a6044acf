package cn.org.ralrivel.seis.location;

import java.util.List;

import org.apache.log4j.Logger;

import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauP_Time;

/**
 * Timing of an event's waves for magnitude windows.
 */
public class AutoMag {

	static Logger logger = Logger.getLogger(AutoMag.class);

	private static TauP_Time taup;

	private AutoMag() {
	}

	/**
	 * Seconds after P at which the 20 s Rayleigh waves that Ms is read on arrive: the distance at
	 * their group velocity of about 3.5 km/s, less the iasp91 P travel time for a surface focus.
	 */
	public static synchronized double getAiryWaveMaxAmpTime(double distDeg) {
		double p = 0;
		try {
			if (taup == null) {
				taup = new TauP_Time("iasp91");
				taup.setPhaseNames(new String[] { "P", "Pdiff", "PKP", "PKIKP" });
			}
			taup.depthCorrect(0);
			taup.calculate(distDeg);
			List<Arrival> a = taup.getArrivals();
			if (!a.isEmpty())
				p = a.get(0).getTime();
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return distDeg * 111.19 / 3.5 - p;
	}

	/**
	 * Minutes of waveform an event needs from its origin: surface waves at 3 km/s reach distDeg,
	 * then the coda lasts 10^((M + 0.87) / 2) s, the duration magnitude relation
	 * M = 2 log10(tau) - 0.87 at the epicentre (Lee, Bennett & Meagher 1972).
	 */
	public static double getDelayTime(double distDeg, double mag) {
		return (distDeg * 111.19 / 3.0 + Math.pow(10, (mag + 0.87) / 2)) / 60.0;
	}
}
