/*
 * Detects P-wave onsets on one seismic channel, one sample at a time, and writes early-warning
 * parameters for each pick into a shared memory table. feed scales each sample and hands it to
 * PPeew_a or PPeew_v. These derive acceleration, velocity and displacement, pass displacement
 * through a second-order recursive filter, and call npicker. npicker starts the pick counter ipick
 * when a short-term to long-term energy ratio crosses c5. While the counter runs, peak amplitudes
 * and Tc are gathered over 3*srate samples; at that count feed builds a PEEW record and writePeew
 * stores it. setSampleRate must run before feed, because it sets dt, the filter coefficients and
 * the trigger state.
 */
package cn.org.ralrivel.rts.ewarn;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.sac.SAC;
import cn.org.ralrivel.signal.filter.design.IIRFilter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import posix.CPtr;
import posix.SharedMem;

public class Picker {
	/**
	 * One pick as stored in a shared memory slot; writePeew lays out dummy, staName and the nine
	 * doubles in that order after a leading int flag.
	 */
	public static class PEEW implements Comparable<PEEW>{
		/**
		 * Never assigned by this class; writePeew writes its own slot flag instead.
		 */
		int flag;
		int dummy;
		/**
		 * NUL-padded "net.station" bytes; trim() in toString strips the padding because NUL is
		 * below the space character.
		 */
		byte[] staName = new byte[8];
		double lat;
		double lon;
		double alt;
		double P;
		double Pa;
		double Pv;
		double Pd;
		double Tc;
		double report_time;
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer(64);
			sb.append(String.format("%d\t%s\t%7.2f\t%8.2f\t", flag, new String(staName).trim(),lat,lon));
			sb.append(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL\t", new Date((long)(P*1000))));
			sb.append(String.format("%10.3f\t%10.3f\t%10.3f\t%10.3f\t%d\t", Tc, Pd, Pv, Pa, dummy));
			sb.append(String.format("%1$tH:%1$tM:%1$tS.%1$tL", new Date((long)(report_time*1000))));
			return sb.substring(0);
		}

		/**
		 * Orders records by P arrival time; the sign of the difference avoids the precision loss
		 * of casting a fractional difference directly.
		 */
		public int compareTo(PEEW o) {
			return (int)Math.signum(this.P - o.P);
		}
	}

	static Logger logger = Logger.getLogger("Picker");
	private ChannelLocator cl;
	private double staLat;
	private double staLon;
	private double staAlt;

	private double gain;

	private double dt;
	double q;
	/**
	 * c1, c3 and c4 are computed by fc2qn in initializeTrigger: c1 decays the x11 recursion, while
	 * c3 and c4 are the short- and long-term averaging weights in npicker.
	 */
	double c1;
	double c2;
	double c3;
	double c4;
	double c5 = 15;
	double q0, yeta;
	double fc;
	private double pa;
	private double pv;
	private double pd;
	private double tc;
	/**
	 * Epoch seconds of the sample on which the trigger fired.
	 */
	private double parr = 0;
	private double x11;
	private double fc1;
	private double fc3;
	private double fc4;
	/**
	 * avd holds the previous filtered a, v and d; avd0 holds the previous unfiltered chain used
	 * for integration.
	 */
	private double[] avd = new double[3];
	private double[] avd0 = new double[3];
	double ave;
	double ath;
	double sav11, alav11;

	/**
	 * Delay line of the biquad: X holds past displacement inputs, Y holds past outputs.
	 */
	private double X1 = 0, X2 = 0, Y1 = 0, Y2 = 0;
	private double B0, B1, B2, C0, A1, A2;
	/**
	 * 1 treats input as acceleration; any other value treats it as velocity.
	 */
	private int dataType = 2;

	private int srate = -1;
	private double vvsum, ddsum;

	/**
	 * -1 means idle, 0 means just triggered, and positive values count samples since the trigger
	 * until the count exceeds 10*srate.
	 */
	private int ipick = -1;

	/**
	 * initializeTrigger zeroes ave, so initAve must be assigned afterwards, as here.
	 */
	public void setSampleRate(int srate, double lowFreq, double initAve) {
		this.srate = srate;
		initializeTrigger(lowFreq);
		ave = initAve;
	}


	public int getSampleRate() {
		return srate;
	}


	public void setTrigLevel(double newTrigLevel) {
		this.c5 = newTrigLevel;
	}
	
	int R;

	/**
	 * sec is the epoch time of v[0]; sample j is timed at sec + j/srate.
	 */
	public void feed(double sec, double[] v) {
		for (int j = 0; j < v.length; j++) {
			// With gain 1e-4, as in main, factor is 1 and samples pass unscaled.
			double factor = gain * 10000;
			if (dataType == 1) {
				PPeew_a(v[j] / factor);
			} else {
				PPeew_v(v[j] / factor);
			}

			if (ipick > 10 * srate)
				ipick = -1;
			// PPeew increments ipick from 0 to 1 in the triggering call, so this matches the
			// trigger sample; for example, sec=1000, j=250 and srate=100 give parr=1002.5.
			if (ipick == 1) {
				parr = sec + 1.0 * j / srate;
				logger.info(String
						.format("Station %2$s Picked P arrival at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL",
								new Date((long) (parr * 1000)), cl.toString()));
			}
			// At srate 100 this is 300 samples, which is when tc has just been computed.
			if (ipick == 3 * srate) {
				PEEW peew = new PEEW();
				String ns = cl.getNetCode() + "." + cl.getStationCode();
				// The name must fit the 8-byte field; arraycopy throws if it is longer.
				System.arraycopy(ns.getBytes(), 0, peew.staName, 0, ns.length());
				peew.P = parr;
				peew.Pa = pa;
				peew.Pv = pv;
				peew.Pd = pd;
				peew.Tc = tc;
				peew.lat = staLat;
				peew.lon = staLon;
				peew.alt = staAlt;
				peew.report_time = System.currentTimeMillis() / 1000.0;
				peew.dummy = R;
				
				// shm is static, so writes from every Picker instance are serialized on it.
				synchronized (shm) {
					double now = System.currentTimeMillis()/1000.;
					Date pDate = new Date((long) peew.P*1000);
					// picks between 01:05 and 01:20 local time are ignored
					Calendar c = new GregorianCalendar();
					c.setTime(pDate);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int min = c.get(Calendar.MINUTE);
					boolean goodTime = true;
					if( hour == 1 && min > 5 && min < 20)
						goodTime = false;
					// Only picks less than 600 s old by wall clock are written, so replayed
					// historical data, as in main, is logged as ignored.
					if(goodTime && now - peew.P < 600) {
						writePeew(peew);
						logger.info(peew);
						logger.info(String.format("Wrote results to buffer cl=%s tau_c=%f, Pd=%f\n", cl.toString(), tc, pd));
					} else {
						logger.info(String
								.format("Ignore Station %2$s Picked P arrival at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL",
										new Date((long) (parr * 1000)), cl.toString()));						
					}
				}
			}
		}
	}

	final static int WU_KEY = 430899352;
	/**
	 * 88 = 4 (flag) + 4 (dummy) + 8 (name) + 9 doubles × 8.
	 */
	final static int sizePeew = 88;
	final static int SIZE = 1000;
	private static SharedMem shm = null;

	static {
		try {
			shm = new SharedMem(WU_KEY, sizePeew * SIZE, 0x380);
			logger.info("Share Memory No. " + shm.getId());
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Claims the first slot whose flag is 0. Nothing in this class resets a flag to 0, so once all
	 * SIZE slots are used, later picks are dropped with a warning.
	 */
	private void writePeew(PEEW peew) {
		try {
			CPtr cptr = shm.attach();

			int i = 0;
			for (i = 0; i < SIZE; i++) {
				int off = i * sizePeew;
				int flag = cptr.getCInt(off);
				if (flag == 0)
					break;
			}

			if (i >= SIZE) {
				logger.warn("No free position in shared memory buffer");
				return;
			}

			logger.info("Found free position: " + i);
			int off = i * sizePeew;
			// -1 marks the slot taken but incomplete; the flag becomes 1 only after all fields are
			// written.
			cptr.setCInt(off, -1);
			off += 4;
			cptr.setCInt(off, peew.dummy);

			off += 4;
			for (int j = 0; j < peew.staName.length; j++) {
				cptr.setByte(off++, peew.staName[j]);
			}
			
			// 72 bytes for nine doubles in native byte order; array() returns the whole backing
			// array regardless of flip.
			ByteBuffer bb = ByteBuffer.allocate(8*8+8);
			bb.order(ByteOrder.nativeOrder());
			bb.putDouble(peew.lat);
			bb.putDouble(peew.lon);
			bb.putDouble(peew.alt);
			bb.putDouble(peew.P);
			bb.putDouble(peew.Pa);
			bb.putDouble(peew.Pv);
			bb.putDouble(peew.Pd);
			bb.putDouble(peew.Tc);
			bb.putDouble(peew.report_time);
			bb.flip();
			
			byte[] buf = bb.array();
			for (int j = 0; j < buf.length; j++) {
				cptr.setByte(off++, buf[j]);
			}
			
			off = i * sizePeew;
			cptr.setCInt(off, 1);


		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Resets all trigger and tc state and derives the filter constants from srate, which must
	 * already be set.
	 */
	private void initializeTrigger(double lowFreq) {
		dt = 1.0 / srate;
		fc = 0.1;
		yeta = 0.2;
		q0 = 0.5;
		q = fc2qn(dt, fc, yeta, q0, 1);
		x11 = 0;
		sav11 = 0;
		alav11 = 0.1;
		ath = 0.005;
		ipick = -1;
		fc1 = 0.1;
		c2 = 0.02;
		fc3 = 5.0;
		fc4 = 0.05;
		ddsum = 0;
		vvsum = 0;

		q0 = 0.5;
		c1 = fc2qn(dt, fc1, yeta, q0, 1);
		q0 = 0.9;
		c3 = fc2qn(dt, fc3, yeta, q0, 3);
		q0 = 0.1;
		c4 = fc2qn(dt, fc4, yeta, q0, 3);
		avd[0] = 0;
		avd[1] = 0;
		avd[2] = 0;
		avd0[0] = 0;
		avd0[1] = 0;
		avd0[2] = 0;
		ave = 0;

		// Only the first three numerator and denominator coefficients are read, matching the
		// biquad in PPeew_a and PPeew_v.
		IIRFilter iirFilter = new IIRFilter();
		iirFilter.setFilterType(2);
		iirFilter.setOrder(2);
		iirFilter.setFreq1(lowFreq);
		iirFilter.setFreq2(50);
		iirFilter.setFreqPoints(250);
		iirFilter.setRate(srate);
		iirFilter.design();
		iirFilter.filterGain();
		double[] num = iirFilter.getNumCoeff();
		double[] den = iirFilter.getDenCoeff();
		B0 = num[0];
		B1 = num[1];
		B2 = num[2];
		C0 = den[0];
		A1 = den[1];
		A2 = den[2];
	}

	/**
	 * Acceleration path: removes a slow mean, integrates twice, filters displacement, then runs
	 * the trigger and accumulates tc statistics while a pick is active.
	 */
	private void PPeew_a(double a) {
		double OUTPUT;
		double v, d;
		double aw = 20.0;

		// Exponential mean with a 20 s window; at dt=0.01 the new sample weighs 0.0005 and the old
		// mean 0.9995.
		ave = (ave * (aw - dt) / aw) + a * dt / aw;
		a -= ave;
		// Trapezoidal integration from the previous unfiltered a and v.
		v = dt * (a + this.avd0[0]) / 2.0 + avd0[1];
		d = dt * (v + avd0[1]) / 2.0 + this.avd0[2];
		this.avd0[0] = a;
		this.avd0[1] = v;
		this.avd0[2] = d;

		// Direct-form biquad: y = B0·d + B1·x1 + B2·x2 − A1·y1 − A2·y2.
		OUTPUT = B0 * d + B1 * X1 + B2 * X2;
		OUTPUT = OUTPUT - A1 * Y1 - A2 * Y2;
		Y2 = Y1;
		Y1 = OUTPUT;
		X2 = X1;
		X1 = d;
		d = OUTPUT * C0;
		v = (d - avd[2]) / dt;

		// Passes current and previous acceleration; npicker works on their difference.
		npicker(a, avd[0]);

		if (ipick != -1) {
			if (ipick == 0) {
				ddsum = 0;
				vvsum = 0;
				pa = 0;
				pv = 0;
				pd = 0;
			}

			ipick++;

			// Same value as v; vvsum sums squared velocity of the filtered displacement.
			double ddv = (d - avd[2]) / dt;
			ddsum = ddsum + d * d;
			vvsum = vvsum + ddv * ddv;

			if (pa < Math.abs(a)) {
				pa = Math.abs(a);
			}
			if (pv < Math.abs(v)) {
				pv = Math.abs(v);
			}
			if (pd < Math.abs(d)) {
				pd = Math.abs(d);
			}

			if (ipick == 3 * srate) {
				// Tc period from the velocity/displacement energy ratio; a ratio of 4π² ≈ 39.48
				// gives tc = 1 s, and values above 10 s are zeroed.
				tc = 2 * Math.PI / Math.sqrt(vvsum / ddsum);
				if (tc > 10.0) {
					tc = 0.0;
				}
			} else if (ipick > 3 * srate) {
				tc = 0.0;
				ddsum = 0;
				vvsum = 0;
				pa = 0;
				pv = 0;
				pd = 0;
			}
		}

		avd[0] = a;
		avd[1] = v;
		avd[2] = d;
		if (ipick > 10 * srate)
			ipick = -1;
	}

	/**
	 * Velocity path: same as PPeew_a except that acceleration is a backward difference of v and
	 * displacement is integrated once.
	 */
	private void PPeew_v(double v) {
		double OUTPUT;
		double a, d;
		double aw = 20.0;

		ave = (ave * (aw - dt) / aw) + v * dt / aw;
		v -= ave;
		a = (v - this.avd0[1]) / dt;
		d = dt * (v + avd0[1]) / 2.0 + this.avd0[2];
		this.avd0[0] = a;
		this.avd0[1] = v;
		this.avd0[2] = d;

		OUTPUT = B0 * d + B1 * X1 + B2 * X2;
		OUTPUT = OUTPUT - A1 * Y1 - A2 * Y2;
		Y2 = Y1;
		Y1 = OUTPUT;
		X2 = X1;
		X1 = d;
		d = OUTPUT * C0;
		v = (d - avd[2]) / dt;

		npicker(a, avd[0]);

		if (ipick != -1) {
			if (ipick == 0) {
				ddsum = 0;
				vvsum = 0;
				pa = 0;
				pv = 0;
				pd = 0;
			}

			ipick++;

			double ddv = (d - avd[2]) / dt;
			ddsum = ddsum + d * d;
			vvsum = vvsum + ddv * ddv;

			if (pa < Math.abs(a)) {
				pa = Math.abs(a);
			}
			if (pv < Math.abs(v)) {
				pv = Math.abs(v);
			}
			if (pd < Math.abs(d)) {
				pd = Math.abs(d);
			}

			if (ipick == 3 * srate) {
				tc = 2 * Math.PI / Math.sqrt(vvsum / ddsum);
				if (tc > 10.0) {
					tc = 0.0;
				}
			} else if (ipick > 3 * srate) {
				tc = 0.0;
				ddsum = 0;
				vvsum = 0;
				pa = 0;
				pv = 0;
				pd = 0;
			}
		}

		avd[0] = a;
		avd[1] = v;
		avd[2] = d;
		if (ipick > 10 * srate)
			ipick = -1;
	}

	/**
	 * x12 is a recursively decayed sum of acceleration differences; e adds a scaled derivative
	 * term, and the ratio of its fast to slow average triggers when it is at least c5 and |x12|
	 * reaches ath. For example, sav12=0.3 and alav12=0.01 give ratio 30, and R=30.
	 */
	private void npicker(double a0, double a1) {
		double x12 = c1 * x11 + (a0 - a1);
		x11 = x12;

		double dx12 = c2 * (a0 - a1) / dt;
		double e = x12 * x12 + dx12 * dx12;

		double sav12 = sav11 + c3 * (e - sav11);
		sav11 = sav12;

		double alav12 = alav11 + c4 * (e - alav11);
		alav11 = alav12;

		// The 1e-9 term keeps the ratio finite while the long-term average is still zero.
		double ratio = sav12 / (alav12 + 1e-9);

		if (ratio >= c5 && Math.abs(x12) >= ath && ipick < 0) {
			ipick = 0; /* ipick = 0 means P estimation is activated */
			R = (int) ratio;
		}
	}

	/**
	 * Newton iteration for the recursion coefficient q matching cutoff fc at interval dt; i
	 * selects lowpass (1), highpass (2) or running average (3), and iteration stops once the step
	 * is at most 1e-4.
	 */
	private double fc2qn(double dt, double fc, double yeta, double q0, int i) {
		double fq = 0, fqp = 0;
		double eps = 1e-4;
		/*
		 * given sampling interval, cutoff frequency and yeta, try to get the
		 * value of q that satisfies their relation by Newton iteration
		 */
		double cwdt = Math.cos(2 * Math.PI * fc * dt);
		double q = q0;
		do {
			if (i == 1) {
				/* for lowpass filters */
				fq = (2.0 - q) * (2.0 - q) - 2.0 * q * (2.0 - q) * cwdt + q * q;
				fq = (yeta * fq) - 2.0 * (1.0 - cwdt);
				fqp = 4.0 * yeta * (q - 1.0) * (1.0 + cwdt);
			} else if (i == 2) {
				/* for highpass filters */
				fq = (2.0 - q) * (2.0 - q) + 2.0 * q * (2.0 - q) * cwdt + q * q;
				fq = (yeta * fq) - 2.0 * (1.0 + cwdt);
				fqp = 4.0 * yeta * (q - 1.0) * (1.0 - cwdt);
			} else if (i == 3) {
				/* for running average filters */
				fq = 1.0 + 2.0 * (q - 1.0) * cwdt + (q - 1.0) * (q - 1.0);
				fq = (yeta * fq) - q * q;
				fqp = 2.0 * (yeta * (cwdt + q - 1.0) - q);
			} else {
				logger.warn("i must be either 1, 2, or 3\n");
			}
			q = q - fq / fqp;
		} while (!(Math.abs(fq / fqp) <= eps));
		return q;
	}

	public int getDataType() {
		return dataType;
	}
	/**
	 * Must be set before feed, since it selects PPeew_a or PPeew_v per sample.
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}


	/**
	 * Leaves srate at -1; setSampleRate is still required before feed.
	 */
	public Picker(ChannelLocator cl, double gain, double staLat, double staLon,
			double staAlt) {
		this.cl = cl;
		this.gain = gain;
		this.staLat = staLat;
		this.staLon = staLon;
		this.staAlt = staAlt;
	}

	/**
	 * Replays one SAC trace through a Picker as acceleration data, starting at the header's
	 * reference time in UTC.
	 */
	public static void main(String[] args) throws IOException {
		SAC sac = new SAC();
		String fname = "/home/analyst/try/peew/jpdata/noto/ISK003.KN.z.sac";
		sac.readBinarySAC(new File(fname));
		double[] v = new double[sac.NPTS];
		for (int i = 0; i < v.length; i++) {
			v[i] = sac.data1[i];
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, sac.NZYEAR);
		cal.set(Calendar.DAY_OF_YEAR, sac.NZJDAY);
		cal.set(Calendar.HOUR_OF_DAY, sac.NZHOUR);
		cal.set(Calendar.MINUTE, sac.NZMIN);
		cal.set(Calendar.SECOND, sac.NZSEC);
		cal.set(Calendar.MILLISECOND, sac.NZMSEC);
		logger.info(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", cal.getTime()));
		double sec = (cal.getTime().getTime()) / 1000.0;
		String sta = sac.KSTNM;
		// Keeps only the last five characters of the station code.
		if (sta.length() > 5) {
			sta = sta.substring(sta.length() - 5);
		}
		ChannelLocator cl = new ChannelLocator(sac.KNETWK, sta, "00", sac.KCMPNM);
		double gain = 1e-4;
		// For example, DELTA 0.01 gives 100 samples per second.
		int srate = (int) (1.f / sac.DELTA);
		
		Picker picker = new Picker(cl, gain, sac.STLA, sac.STLO, sac.STEL);
		picker.setDataType(1);
		picker.setSampleRate(srate, 0.075, 0);
		picker.feed(sec, v);
	}
}
