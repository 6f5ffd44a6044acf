/*
 * Raises alarms for fed origins by SMS, a sound file and an external program. feed keeps one
 * status per event id in a Hashtable: the first origin of an event alarms at once and starts the
 * program on its own thread. Later origins alarm again only if they arrive 60-120 s or 120-180 s
 * after the first, once per window. Nothing runs on a timer, so a window with no update gives no
 * alarm. After each feed, events not updated for 30 minutes are dropped.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.rts.PlayWave;
import cn.org.ralrivel.sms.SMSClient;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listening on origins to send out alarm.
 *
 */
public class RtsOriginAlarm extends AbstractRtsOriginHandler{
    static Logger logger = Logger.getLogger(RtsOriginAlarm.class);
    
	private Hashtable<String, OriginStatus> origins = new Hashtable<String, OriginStatus>();
	
	private String program = null;
	
    private cn.org.ralrivel.sms.SMSClient smsClient;
    
    private String alarmFile = null;
    
    private PlayWave playWave = null;

	

	/**
	 * Override method in parent class {@link RtsOriginHandler#feed(RtsOrigin)}.
	 */
	@Override
	public boolean feed(RtsOrigin org) {
		boolean r = super.feed(org);
		if (!r)
			return r;
		OriginStatus os = origins.get(org.eventId);
		if (os == null) {
			os = new OriginStatus();
			os.org = org;
			os.firstReceiveTime = System.currentTimeMillis() / 1000;
			// An alarm failure is only logged, so the event is still recorded and counted.
			try {
				alarm(org);
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
			os.receiveTime = System.currentTimeMillis() / 1000;
			origins.put(org.eventId, os);
			// count becomes 1, and the later windows test count < 2 and count < 3, so each alarms
			// at most once; updates at 90 s and 100 s alarm only at 90 s.
			os.count++;

			if (program != null) {
				Thread thr = new Thread() {
					@Override
					public void run() {
						extenalShell(org);
					}
				};
				thr.start();
			}
		} else {
			os.org = org; // use a newer one.
			os.receiveTime = System.currentTimeMillis() / 1000;
			if (os.receiveTime - os.firstReceiveTime > 60
					&& os.receiveTime - os.firstReceiveTime < 120
					&& os.count < 2) {
				alarm(org);
				os.count++;
			} else if (os.receiveTime - os.firstReceiveTime > 120
					&& os.receiveTime - os.firstReceiveTime < 180
					&& os.count < 3) {
				alarm(org);
				os.count++;
			}
		}
		truncate();
		return true;
	}

	private void truncate() {
		List<String> todelete = new LinkedList<String>();
		// Age is measured from the last receipt, so an event that keeps updating is kept.
		long min = System.currentTimeMillis() / 1000 - (60 * 30);
		for (OriginStatus os : origins.values()) {
			if (os.receiveTime < min) {
				todelete.add(os.org.eventId);
			}
		}
		for (String id : todelete) {
			origins.remove(id);
		}
	}

	/**
	 * This alarm run in a new thread
	 * 
	 * @param org
	 */
	private void alarm(final RtsOrigin org) {
		// SMS goes out on a new thread; sound plays only when a wave file was set and nothing is
		// already playing, so close alarms do not overlap.
		Thread thr = new Thread() {
			public void run() {
				if (smsClient == null) {
					logger.warn("SMSClient not setting in xml file!");
					return;
				}
				smsClient.setMessageSMS(org.toSMSAlarmString());
				smsClient.send();
			}
		};
		thr.start();
		
		if(playWave!=null){
			if(!playWave.isPlaying()){
				new Thread(playWave).start();
				logger.info("playing sound alarm from: "+alarmFile);
			}
		}
	}

	/**
	 * program is not checked here, since feed calls this only when it is set.
	 */
	public void extenalShell(final RtsOrigin org) {
		try {
			String cmdArray[] = new String[10];
			cmdArray[0] = program;
			cmdArray[1] = String.format("%1$tY-%1$tm-%1$td", org.originTime);
			cmdArray[2] = String.format("%1$tH:%1$tM:%1$tS", org.originTime);
			cmdArray[3] = String.format("%1$.1f", org.lat);
			cmdArray[4] = String.format("%1$.1f", org.lon);
			cmdArray[5] = String.format("%1$.0f", org.depth);

			if (org.amp_mb.size() > org.amp_ml.size()) {
				cmdArray[6] = "mb";
				cmdArray[7] = String.format("%1$.1f", org.mb_avg);
			} else {
				cmdArray[6] = "ML";
				cmdArray[7] = String.format("%1$.1f", org.ml_avg);
			}
			cmdArray[8] = String.format("%1$.1f", org.rms_res);
			cmdArray[9] = "" + org.arr.size();
			ProcessBuilder builder = new ProcessBuilder(cmdArray);
			builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD); // unread, it would fill the pipe and stop the program
			Process process = builder.start();
			process.waitFor();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	private static class OriginStatus {
		public RtsOrigin org;
		public long firstReceiveTime; // seconds
		public long receiveTime; // seconds
		public int count = 0;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}


	public SMSClient getSmsClient() {
		return smsClient;
	}


	public void setSmsClient(SMSClient smsClient) {
		this.smsClient = smsClient;
	}

	/**
	 * Setting the file also creates the player; without it alarm plays no sound.
	 */
	public void setAlarmFile(String alarmFile) {
		this.alarmFile = alarmFile;
		this.playWave = new PlayWave(this.alarmFile);
	}

}
