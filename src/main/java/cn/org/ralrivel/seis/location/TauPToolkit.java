package cn.org.ralrivel.seis.location;

import org.apache.log4j.Logger;

import cn.org.ralrivel.convert.SphereUtil;
import edu.sc.seis.TauP.Arrival;
import edu.sc.seis.TauP.TauModelException;
import edu.sc.seis.TauP.TauP_Time;

/** Travel times of a named phase between a source and a receiver, from a TauP model. */
public class TauPToolkit {

	private static Logger logger = Logger.getLogger(TauPToolkit.class);

	private TauP_Time tauP;

	public void setTauModel(String model) {
		try {
			tauP = new TauP_Time(model);
		} catch (TauModelException e) {
			throw new IllegalArgumentException("No TauP model " + model, e);
		}
	}

	/**
	 * First arrival time (s) of the phase from src {lat, lon, depth km} to rcv {lat, lon}, NaN when
	 * the phase does not reach the receiver.
	 */
	public double calTravelTime(double[] src, double[] rcv, String phase) {
		try {
			tauP.setPhaseNames(new String[] { phase });
			tauP.setSourceDepth(src[2]);
			tauP.calculate(SphereUtil.distOnSphere(src[0], src[1], rcv[0], rcv[1]));
			double t = Double.NaN;
			for (Arrival a : tauP.getArrivals())
				if (!(a.getTime() >= t))
					t = a.getTime();
			return t;
		} catch (TauModelException e) {
			logger.warn(e.getMessage());
			return Double.NaN;
		}
	}
}
