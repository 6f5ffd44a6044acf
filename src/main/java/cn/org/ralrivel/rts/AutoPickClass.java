/*
 * Boots the automatic picker from Spring XML contexts and wires one group of trigger detectors per
 * vertical channel of the stream volume. main waits until the DB.xml context can be built, loads
 * the full set of contexts, takes the configured instance and calls start. A shutdown hook later
 * calls stop and closes the context. start picks the detector kind from trigMethod, builds
 * detectors from a per-station parameter table, registers each group with the injected trigger
 * detector, and hooks the calibration detector onto the stream port. All collaborators arrive
 * through setters, so they must be injected before start runs.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.util.Log4jConfig;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class AutoPickClass {
	static Logger logger = Logger.getLogger(AutoPickClass.class);

	/**
	 * Printed to standard output and logged once when main starts.
	 */
	public static final String version ="JOPENS-6.0/AutoPick";
	
	private SeedVolume seedVolumeSSS = null;
	private SSSPort sssPort = null;
	private CalibrationDetector calibrationDetector;

	private RingBuffer ringBuffer;
	private TriggerDetector trigDetector;
	
	/**
	 * Only the exact value "FP5" selects FP5 detectors; every other value, including this default,
	 * builds NgDetector groups.
	 */
	private String  trigMethod="STA/LTA";
	
	/**
	 * Passed to every NgDetector; the FP5 path does not pass it on.
	 */
	private boolean demo=false;
	private boolean strongMotion=false;
	
	/**
	 * The same sender and the same ringBuffer instance are given to every detector built by either
	 * init method.
	 */
	private RtsPickSender rtsPickSender;
	/**
	 * Detectors are built only when a trigger detector was injected. sssPort must be set whenever
	 * the calibration detector is present and enabled, because it is registered there as a
	 * listener.
	 */
	public void start() {
		logger.info("starting AutoPick");

		if (trigDetector != null) {
			if(trigMethod.equals("FP5"))initFP5Detector();
			else initNgDetector();
		}

		if (calibrationDetector != null && calibrationDetector.isEnable()) {
			logger.info("Calibration Detector is enable");
			sssPort.addMiniSeedPortEventListener(calibrationDetector);
		} else {
			logger.info("Calibration Detector is NOT enable");
		}

		logger.info("Ready to AutoPick.");
	}

	/**
	 * Called from the shutdown hook in main before the context closes; sssPort must be set.
	 */
	public void stop() {
		sssPort.closePort();
	}

	
	/**
	 * Reads the parameter table keyed "net/station". For each qualifying channel, in volume order,
	 * it builds one NgDetector per parameter entry and registers the array under the channel
	 * locator's string.
	 */
	private void initNgDetector() {
		Hashtable<String, Vector<NgDetectorParam>> tbl = NgDetectorParam
		.readDetectorParam();
		int TCH = seedVolumeSSS.getTCN();
		String preKey = "";
		String key = "";
		for (int ch = 0; ch < TCH; ch++) {
			key = seedVolumeSSS.getChannelLocator(ch).toString();
			// Dropping the last character lets channels whose locator strings differ only there
			// share one key, so preKey can skip a repeat.
			key = key.substring(0, key.length() - 1);
			String chan = seedVolumeSSS.getChannelLocator(ch).getChanCode();
			// preKey holds only the last registered key, so only a repeat directly after a
			// registered channel is skipped.
			if (chan.endsWith("Z") && !preKey.equals(key)) {
				// Channels below 10 samples per second are skipped without updating preKey, so a
				// later channel with the same key can still be registered.
				if (seedVolumeSSS.getSampleRate(ch) < 10.0) {
					continue;
				}
				String net = seedVolumeSSS.getChannelLocator(ch).getNetCode();
				String stn = seedVolumeSSS.getChannelLocator(ch)
						.getStationCode();
				Vector<NgDetectorParam> vp = tbl.get(net + "/" + stn);
				if (vp == null) {
					// Stations missing from the table fall back to the "__/_DFT" entry; if that is
					// absent too, the process exits.
					vp = tbl.get("__/_DFT");
					if (vp == null) {
						logger
								.fatal("Counld not find __/_DFT for default setting,exit");
						System.exit(-1);
					}
				}
				if (logger.isDebugEnabled()) {
					for (NgDetectorParam tp : vp) {
						logger.debug(tp);
					}
				}
				ChannelLocator cl = seedVolumeSSS.getChannelLocator(ch);
				NgDetector[] ngDetectors = new NgDetector[vp.size()];
				for (int j = 0; j < ngDetectors.length; j++) {
					// Works on the result of copy() rather than on the table entry, then sets net
					// and sta from this channel.
					NgDetectorParam np=vp.get(j).copy();
					np.net=cl.getNetCode();
					np.sta=cl.getStationCode();
					ngDetectors[j] = new NgDetector(seedVolumeSSS, cl, ch, np);
					ngDetectors[j].setDemo(demo);
					ngDetectors[j].setStrongMotion(strongMotion);
					ngDetectors[j].setStaLtaParam(np);
					ngDetectors[j].setRtsPickSender(rtsPickSender);
					ngDetectors[j].setRingBuf(ringBuffer);
				}
				// One entry per channel, holding as many detectors as the vector has entries:
				// three parameter sets give a three-element array.
				trigDetector.addDetector(cl.toString(), ngDetectors);
				preKey = key;
			}
		}
	}
	
	
	/**
	 * Uses the same channel selection, fallback and keying as initNgDetector, but builds
	 * FP5Detector groups and sets neither the demo flag nor a separate STA/LTA parameter on them.
	 */
	private void initFP5Detector() {
		Hashtable<String, Vector<FP5DetectorParam>> tbl = FP5DetectorParam
		.readDetectorParam();
		int TCH = seedVolumeSSS.getTCN();
		String preKey = "";
		String key = "";
		for (int ch = 0; ch < TCH; ch++) {
			key = seedVolumeSSS.getChannelLocator(ch).toString();
			key = key.substring(0, key.length() - 1);
			String chan = seedVolumeSSS.getChannelLocator(ch).getChanCode();
			if (chan.endsWith("Z") && !preKey.equals(key)) {
				if (seedVolumeSSS.getSampleRate(ch) < 10.0) {
					continue;
				}
				String net = seedVolumeSSS.getChannelLocator(ch).getNetCode();
				String stn = seedVolumeSSS.getChannelLocator(ch)
						.getStationCode();
				Vector<FP5DetectorParam> vp = tbl.get(net + "/" + stn);
				if (vp == null) {
					vp = tbl.get("__/_DFT");
					if (vp == null) {
						logger
								.fatal("Counld not find __/_DFT for default setting,exit");
						System.exit(-1);
					}
				}
				if (logger.isDebugEnabled()) {
					for (FP5DetectorParam tp : vp) {
						logger.debug(tp);
					}
				}
				ChannelLocator cl = seedVolumeSSS.getChannelLocator(ch);
				FP5Detector[] fp5Detectors = new FP5Detector[vp.size()];
				for (int j = 0; j < fp5Detectors.length; j++) {
					FP5DetectorParam np=vp.get(j).copy();
					np.net=cl.getNetCode();
					np.sta=cl.getStationCode();
					fp5Detectors[j] = new FP5Detector(seedVolumeSSS, cl, ch, np);
					fp5Detectors[j].setStrongMotion(strongMotion);
					fp5Detectors[j].setRtsPickSender(rtsPickSender);
					fp5Detectors[j].setRingBuf(ringBuffer);
				}
				trigDetector.addDetector(cl.toString(), fp5Detectors);
				preKey = key;
			}
		}
	}

	/**
	 * @return Returns the calibrationDetector.
	 */
	public CalibrationDetector getCalibrationDetector() {
		return calibrationDetector;
	}

	/**
	 * @param calibrationDetector
	 *            The calibrationDetector to set.
	 */
	public void setCalibrationDetector(CalibrationDetector calibrationDetector) {
		this.calibrationDetector = calibrationDetector;
	}

	/**
	 * @return Returns the sssPort.
	 */
	public SSSPort getSssPort() {
		return sssPort;
	}

	/**
	 * @param sssPort
	 *            The sssPort to set.
	 */
	public void setSssPort(SSSPort sssPort) {
		this.sssPort = sssPort;
	}


	/**
	 * @return Returns the trigMethod.
	 */
	public String getTrigMethod() {
		return trigMethod;
	}

	/**
	 * @param trigMethod The trigMethod to set.
	 */
	public void setTrigMethod(String trigMethod) {
		this.trigMethod = trigMethod;
	}

	/**
	 * @return Returns the seedVolumeSSS.
	 */
	public SeedVolume getSeedVolumeSSS() {
		return seedVolumeSSS;
	}

	/**
	 * @param seedVolumeSSS The seedVolumeSSS to set.
	 */
	public void setSeedVolumeSSS(SeedVolume seedVolumeSSS) {
		this.seedVolumeSSS = seedVolumeSSS;
	}

	/**
	 * @return Returns the ringBuffer.
	 */
	public RingBuffer getRingBuffer() {
		return ringBuffer;
	}

	/**
	 * @param ringBuffer The ringBuffer to set.
	 */
	public void setRingBuffer(RingBuffer ringBuffer) {
		this.ringBuffer = ringBuffer;
	}

	/**
	 * @param trigDetector The trigDetector to set.
	 */
	public void setTrigDetector(TriggerDetector trigDetector) {
		this.trigDetector = trigDetector;
	}

	/**
	 * @return Returns true if demo.
	 */
	public boolean isDemo() {
		return demo;
	}

	/**
	 * @param demo The demo to set.
	 */
	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	/**
	 * @return Returns the strongMotion.
	 */
	public boolean isStrongMotion() {
		return strongMotion;
	}

	/**
	 * @param strongMotion The strongMotion to set.
	 */
	public void setStrongMotion(boolean strongMotion) {
		this.strongMotion = strongMotion;
	}

	/**
	 * @param sender The rtsPickSender to set.
	 */
	public void setRtsPickSender(RtsPickSender sender) {
		this.rtsPickSender = sender;
	}

	/**
	 * Loading DB.xml on its own works only as a connectivity probe. That context is closed, and
	 * the full context below loads DB.xml again.
	 */
	public static void main(String[] args) {
		// Logging is configured first so that the startup messages below are recorded.
		Log4jConfig.loadForMain("AutoLocClass.properties");

		System.out.println("Rts Version: " + version);
		logger.info("Rts Version: " + version);
		while (true) {
			try {
				// Builds a context from DB.xml and closes it at once. Any exception leads to a
				// warning and a 30-second wait before the next attempt, and the loop exits only on
				// success.
				new FileSystemXmlApplicationContext(new String[] { "DB.xml" }).close();
				break;
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					// An interrupt during the wait is swallowed and the retry loop continues.
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
				}
			}
		}
		// 加载配置文件
		final AbstractXmlApplicationContext ctx = new FileSystemXmlApplicationContext(
				new String[] { "AutoPick.xml", "DB.xml", 
						"message.xml", "rtsBuffer.xml" });

		// 获取处理类实例
		final AutoPickClass autoPickClass = (AutoPickClass) ctx
				.getBean("autoPickClass");

		// 启动
		autoPickClass.start();

		// 为JVM进程中增加监听,当程序终止时执行建立的线程
		Runtime.getRuntime().addShutdownHook(new Thread() {
			// Runs when the JVM shuts down: the port is closed first, then the Spring context.
			public void run() {
				autoPickClass.stop();
				ctx.close();
			}
		});
	}
}
