/*
 * Sets up real-time detectors for vertical seismic channels. main builds a Spring context and
 * calls start on the detectorClass bean, whose collaborators come in through the setters. start
 * has the seed volume read its channels from the current time onward. For each channel it keeps,
 * it creates one NgDetector per parameter set and wires each to the shared pick sender and ring
 * buffer. It then registers the group with the trigger detector under the channel's locator text.
 * The calibration detector is attached to the SSS port only when enabled.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.evtformat.EvtData;
import cn.org.ralrivel.seis.evtformat.seed.SeedVolume;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.util.Log4jConfig;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class DetectorClass {
	static Logger logger = Logger.getLogger(DetectorClass.class);
	public static final String version = "JOPENS-6.0/AutoDetector";


	static ApplicationContext ctx;
	
	private CalibrationDetector calibrationDetector;
	private SeedVolume seedVolumeSSS = null;
	private SSSPort sssPort = null;
	private RingBuffer ringBuffer;
	private TriggerDetector  trigDetector;
	private String trigMethod = "STA/LTA";
	private RtsPickSender sender;
	
	private void start() {
		// Resets the source to begin now and reads the volume before getTCN and the per-channel
		// lookups below.
		seedVolumeSSS.getSeedVolumePlugin().cleanUpSource();
		seedVolumeSSS.setCleanNodataChannel(false);
		seedVolumeSSS.cleanTimeSpan();
		seedVolumeSSS.getSeedVolumePlugin().setSource(new Date(), null);
		seedVolumeSSS.setUniTime(true);
		seedVolumeSSS.readEvtFile("");
		EvtData evt = seedVolumeSSS;

		Hashtable<String, Vector<NgDetectorParam>> tbl=NgDetectorParam.readDetectorParam();

		int TCH = seedVolumeSSS.getTCN();
		String  preKey = "";
		String key = "";
		for (int i = 0; i < TCH; i++) {
			// 屏蔽掉SOH
			key = evt.getChannelLocator(i).toString();
			// Drops the last character of the locator text, so channels that differ only there
			// share a key.
			key = key.substring(0, key.length() - 1);
			String chan=evt.getChannelLocator(i).getChanCode();
			// A channel is kept only if its code ends in Z, its sample rate is at least 10, and
			// its key differs from that of the last kept channel.
			if (!chan.endsWith("Z") || preKey.equals(key)
					|| evt.getSampleRate(i) < 10) {
				continue;
			}
			preKey = key;
			String net = evt.getChannelLocator(i).getNetCode();
			String stn = evt.getChannelLocator(i).getStationCode();
			// Parameters are keyed as net/stn. A station with no entry falls back to __/_DFT, and
			// the process exits with -1 if that entry is missing too.
			Vector<NgDetectorParam> vp=tbl.get(net+"/"+stn);
			if (vp==null) {
				logger.warn("Could not find NgDetector param for " + net + "/" + stn + " use default parameter");
				vp=tbl.get("__/_DFT");
				if(vp==null) {
					logger.fatal("Counld not find __/_DFT for default setting, exit!");
					System.exit(-1);
				}
			}
			if (logger.isDebugEnabled()) {
				for (NgDetectorParam tp : vp)
					logger.debug(tp);
			}
			//build NgDetectors
			ChannelLocator cl = seedVolumeSSS.getChannelLocator(i);
			// Builds one detector per parameter set, so a station with three sets gets three
			// detectors on the same channel index.
			NgDetector[] ngDetectors=new NgDetector[vp.size()];
			for(int j=0;j<ngDetectors.length;j++){
				ngDetectors[j]=new NgDetector(evt,cl,i,vp.get(j));
				ngDetectors[j].setStaLtaParam(vp.get(j));
				ngDetectors[j].setRtsPickSender(sender);
				ngDetectors[j].setRingBuf(ringBuffer);
			}
			trigDetector.addDetector(cl.toString(),ngDetectors);
		}
		
		// When enabled, the calibration detector listens on the SSS port directly, apart from the
		// trigger detector.
		if (calibrationDetector.isEnable()) {
			logger.info("Calibration Detector is enable");
			sssPort.addMiniSeedPortEventListener(calibrationDetector);				
		} else
			logger.info("Calibration Detector is NOT enable");
	}
	
	public CalibrationDetector getCalibrationDetector() {
		return calibrationDetector;
	}

	public void setCalibrationDetector(CalibrationDetector calibrationDetector) {
		this.calibrationDetector = calibrationDetector;
	}

	public SSSPort getSssPort() {
		return sssPort;
	}

	public void setSssPort(SSSPort sssPort) {
		this.sssPort = sssPort;
	}
	
	public String getTrigMethod() {
		return trigMethod;
	}

	public void setTrigMethod(String trigMethod) {
		this.trigMethod = trigMethod;
	}
	public SeedVolume getSeedVolumeSSS() {
		return seedVolumeSSS;
	}

	public void setSeedVolumeSSS(SeedVolume seedVolumeSSS) {
		this.seedVolumeSSS = seedVolumeSSS;
	}

	public RingBuffer getRingBuffer() {
		return ringBuffer;
	}

	public void setRingBuffer(RingBuffer ringBuffer) {
		this.ringBuffer = ringBuffer;
	}

	public void setTrigDetector(TriggerDetector trigDetector) {
		this.trigDetector = trigDetector;
	}

	public void setSender(RtsPickSender sender) {
		this.sender = sender;
	}

	public static void main(String[] args) {
		Log4jConfig.loadForMain("DetectorClass.properties");
		System.out.println("Rts/Detector Version: "+version);
		logger.info("Rts/Detector Version: "+version);
		logger.info("Start ...");
		
		// Retries every 30 s until all four XML files load into one context, then starts once and
		// leaves the loop.
		while (true) {
			try {
				ctx = new FileSystemXmlApplicationContext("Detector.xml",
						"DB.xml","message.xml","rtsBuffer.xml");
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			DetectorClass detectorClass=(DetectorClass) ctx.getBean("detectorClass");
			logger.info("starting Detector");
			detectorClass.start();
			break;
		}
	}

}
