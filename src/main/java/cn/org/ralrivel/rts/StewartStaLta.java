/*
 * Runs a recursive STA/LTA trigger on one sample stream. Each sample's absolute first difference
 * Dk feeds an exponential short-term average Wk, which in turn feeds a long-term average Zk.
 * isTrigger arms when Dk/Zk exceeds the threshold, confirms if Wk/Zk stays at or above it through
 * the verify window, and tracks elapsed ms so getTriggerTime can date the arming sample. init
 * should set the previous sample first.
 */
package cn.org.ralrivel.rts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class StewartStaLta{
	
	static Logger logger = Logger.getLogger(StewartStaLta.class);
	
	public static final StewartStaLta NEAR_NORMAL = new StewartStaLta(50, 0.2, 5, 1, 3.5);
	public static final StewartStaLta NEAR = new StewartStaLta(50, 0.2, 5, 1, 3.5);
	public static final StewartStaLta FAR_NORMAL = new StewartStaLta(50, 0.2, 5, 1, 3.5);
	public static final StewartStaLta FAR = new StewartStaLta(50, 0.2, 5, 1, 3.5);
	private double srate = 50;
	private double thrhld = 3.5;

	private double nsWin = 0.1;
	private double nlWin = 0.004;
	private int verifyWin = 50;
	private double ms = 0; // time of the latest sample of isTrigger, in ms after the one init gives
	
	private int tIdx = 0;
	private boolean bTrigger = false;
	
	private boolean bleed = false;
	private boolean bVerify = false;
	private double Xk_1;
	private double Dk;
	private double Wk;
	private double Zk;
	
	private double ddl;//Dk/Zk;
	private double sdl;//Wk/Zk;

	/**
	 * Window lengths are in seconds and become per-sample weights: at 50 Hz, 0.2 s and 5 s give
	 * 1/10 and 1/250, and a 1 s verify window gives 50 samples.
	 */
	public StewartStaLta(double srate, double swin, double lwin, double vwin, double thrhld) {
		this.srate = srate;
		nsWin = 1 / (swin * srate);
		nlWin = 1 / (lwin * srate);
		verifyWin = (int)(vwin * srate);
		this.thrhld = thrhld;
	}

	/**
	 * Zk, the trigger flags and ms keep their values.
	 */
	public void clearTriggerStatus(){
		Xk_1 = 0;
		Dk = 0;
		Wk = 0;
	}
	
	public void init(double Xk_1) {
		this.Xk_1 = Xk_1;
	}
	
	public double getLTA() {
		return Zk;
	}
	
	public double getSTA() {
		return Wk;
	}
	
	public boolean calc(double Xk) {
		Dk = Math.abs(Xk-Xk_1);
		Wk += (Dk - Wk) * nsWin;
		Zk += (Wk - Zk) * nlWin;
		ddl = Dk / Zk;
		sdl = Wk / Zk;
		Xk_1 = Xk;
		if (ddl > thrhld)
			return true;
		return false;
	}

	public boolean isTrigger(double Xk) {
		ms += 1000. / srate;
		Dk = Math.abs(Xk-Xk_1);
		Wk += (Dk - Wk) * nsWin;
		Zk += (Wk - Zk) * nlWin;
		// While every sample equals the previous one, Zk stays 0 and both ratios are NaN, which
		// never arm the trigger.
		ddl = Dk / Zk;
		sdl = Wk / Zk;
		Xk_1 = Xk;
			
		if (bTrigger) {
			//验证阶段
			if (tIdx++ > verifyWin) {
				tIdx = 0;
				bTrigger = false;
				bVerify = false;
			}
			if (sdl < thrhld) {
				tIdx = 0;
				bTrigger = false;
				bVerify = false;
			}
			// With verifyWin 50 this returns true once, on the 49th sample after arming, provided
			// sdl held. bVerify then stays false until tIdx passes verifyWin and the state resets.
			if (bVerify && tIdx > verifyWin - 2) {
				bVerify = false;
				return true;
			}
		} else {
			if (ddl > thrhld) {
				bTrigger = true;
				bVerify = true;
			}
		}
		return false;
	}

	public long getTriggerTime() {
		// Steps back tIdx samples from the latest time; at confirmation at 50 Hz that is 49 × 20
		// ms = 980 ms, landing on the arming sample.
		return (long)(ms - tIdx * 1000. / srate);
	}

	public boolean isBleed() {
		return bleed;
	}

	public void setBleed(boolean bleed) {
		this.bleed = bleed;
	}


	//test
	public static void main(String[] args) throws Exception {
		StewartStaLta ssl = new StewartStaLta(50, 0.2, 5, 1, 3.5);
		ssl.init(-40);
		testAlg("d:\\test", ssl);
	}

	public static void testAlg(String fname, StewartStaLta ssl) throws IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(fname));
		int n = 0;
		String line = null;
		StringTokenizer st = null;
		
		while ((line = br.readLine()) != null) {
			st = new StringTokenizer(line);
			double v = Double.parseDouble(st.nextToken());
			if (ssl.isTrigger(v)) {
				logger.info("trigger at index: " + n);
			}
			n++;
		}
		br.close();
	}	
}
