/*
 * Receives serialized origins from JMS, keeps the latest origin per event and reissues it on a
 * timed schedule to an EQIM server, by SMS and to an external program. onMessage deserializes each
 * bytes message through a class filter, names its region and passes it to feed. feed records the
 * origin in the shared origins map and wakes the polling thread that main starts. That thread runs
 * run0 every 500 ms or on wake-up, dropping events first seen over 30 minutes ago and deciding per
 * event whether an issue is due. Each issue sends to EQIM on a new thread and checks the SMS
 * thresholds; the first issue also runs the external program.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.DoubleFormat;
import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.liss.client.LissClient;
import cn.org.ralrivel.liss.client.LissException;
import cn.org.ralrivel.seis.EventInfoUtils;
import cn.org.ralrivel.seis.SourceParam;
import cn.org.ralrivel.seis.eqim.EqimLocation;
import cn.org.ralrivel.seis.eqim.EqimUtils;
import cn.org.ralrivel.seis.eqim.NetworkInfo;
import cn.org.ralrivel.seis.location.Magnitude;
import cn.org.ralrivel.seis.location.MagnitudeFactory;
import cn.org.ralrivel.seis.location.MagnitudeInf;
import cn.org.ralrivel.seis.regions.geotools.GeoRegionNetcdf;
import cn.org.ralrivel.sms.SMSClient;
import cn.org.ralrivel.sss.message.Result;
import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Realtime origin 2 EQIM system.
 * <p>Use {@link #main(String[])} to execute it.</p>
 * <p>This listener listens on a JMS destination, reads the origin of each incoming message and sends the result out to EQIM client.</p>
 * <p>Message is in JMSBytesMessage.</p>
 * <p>The JMS setup is in RtsOrigin2EQIM.xml.</p>
 */
public class RtsOrigin2EQIM extends AbstractRtsOriginHandler  implements MessageListener, Runnable{
    static Logger logger = Logger.getLogger(RtsOrigin2EQIM.class);
    static ApplicationContext ctx;
    /** Version of this software */
    final public static String version = "JOPENS-6.0/RtsOrigin2EQIM";
    /**
     * Latest origin and issue state per event id. feed writes it on the message-listener thread,
     * run0 reads and updates it on the polling thread, and the same object is the monitor for
     * wait/notify between them.
     */
    private ConcurrentHashMap<String, OriginStatus> origins = new ConcurrentHashMap<String, OriginStatus>();
	/**
	 * Service providing channel information.
	 */
	private SeedVolumeService seedVolumeService ;
	
	/**
	 * Supplies the network code and Chinese name placed in each EQIM message.
	 */
	private NetworkInfo networkInfo;
	
	private LissClient lissClient; 
	
	/**
	 * Path of an external program run once per event, on its first issue; null disables it.
	 */
	private String program = null;
	
    /**
     * When null, smsAlarm returns at once, so no SMS alarm is sent.
     */
    private cn.org.ralrivel.sms.SMSClient smsClient;
    
    /**
     * Only send EEW message to EQIM.
     */
    private boolean onlyEEW = false;
    
    
    
	/**
	 * Only warns: each collaborator left unset makes its output step return without doing
	 * anything, rather than failing.
	 */
	public void init(){
		if(lissClient==null) {logger.warn("lissClient not setting in xml file, ignore send to eqim.");}
		if(smsClient==null) {logger.warn("smsClient not setting in xml file, ignore SMS alarm. ");}
		if(program==null) {logger.warn("program not setting in xml file, ignore external shell alarm.");}
	}

	
	public SeedVolumeService getSeedVolumeService() {
		return seedVolumeService;
	}

	public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
		this.seedVolumeService = seedVolumeService;
	}

	@Override
	public void run() {
		// Waits at most 500 ms, less when feed calls notifyAll, then runs one scheduling pass; an
		// interrupt only ends the wait early, and the loop never exits.
		while(true){
			synchronized(origins){
				try {
					origins.wait(500);
				} catch (InterruptedException e) {}
			}
			run0();
		}
	}
	
	/**
	 * One scheduling pass, in whole seconds since the event's first receipt. EEW origins issue at
	 * once, then in the 15-25 s and 50-60 s windows; others at once, then at 60-120, 120-180 and
	 * 300-360 s. A later issue needs more phases than the previous issue and fewer issues than its
	 * rank. Bounds are exclusive, so a window where no pass sees more phases is skipped. Example:
	 * EEW first seen at 1000 with 8 phases; a pass at 1018 finding 12 phases with count 1 sends
	 * the second issue.
	 */
	public void run0(){
		// Expired events are removed first so this loop does not reissue them.
		truncate();
		for(OriginStatus os : origins.values()){
			RtsOrigin org = os.org;
			int npha = org.arr.size();
			long crt = System.currentTimeMillis()/1000;
			// first issue
			if(os.count==0){
				try{
					sendToEqim(org);
					if(org.md5hash.equals("EEW")){
						eewSmsAlarm(org, os.count);
					}else{
						politicSmsAlarm(org, os.count);
					}
				}catch(Exception ex){
					logger.warn(ex.getMessage(),ex);
				}
				// Runs outside the try and blocks this polling thread until the program exits,
				// delaying the rest of the pass.
				extenalShell(org);
				// Remembers the phase count so a later issue happens only if more phases have
				// arrived.
				os.pre_npha = npha;
				os.count++;
				logger.info("First issue: "+org.eventId);
				continue;
			}
			if(org.md5hash.equals("EEW")){
				if(crt-os.firstReceiveTime > 15 && crt-os.firstReceiveTime < 25 && os.pre_npha < npha && os.count < 2){
					sendToEqim(org);
					eewSmsAlarm(org, os.count);
					os.pre_npha = npha;
					os.count++;
					logger.info("Second issue: "+org.eventId);
					continue;
				}
				if(crt-os.firstReceiveTime > 50 && crt-os.firstReceiveTime < 60 && os.pre_npha < npha && os.count < 3){
					sendToEqim(org);
					eewSmsAlarm(org, os.count);
					os.pre_npha = npha;
					os.count++;
					logger.info("Last issue: "+org.eventId);
					continue;
				}
			}else{
				// The count limits allow at most one issue per window, and continue skips the
				// remaining checks for this event in this pass.
				if(crt-os.firstReceiveTime > 60 && crt-os.firstReceiveTime < 120 && os.pre_npha < npha && os.count < 2){
					sendToEqim(org);
					politicSmsAlarm(org, os.count);
					os.pre_npha = npha;
					os.count++;
					logger.info("Second issue: "+org.eventId);
					continue;
				}
				if(crt-os.firstReceiveTime > 120 && crt-os.firstReceiveTime < 180 && os.pre_npha < npha && os.count < 3){
					sendToEqim(org);
					politicSmsAlarm(org, os.count);
					os.pre_npha = npha;
					os.count++;
					logger.info("Third issue: "+org.eventId);
					continue;
				}
				if(crt-os.firstReceiveTime > 300 && crt-os.firstReceiveTime < 360 && os.pre_npha < npha && os.count < 4){
					sendToEqim(org);
					politicSmsAlarm(org, os.count);
					os.pre_npha = npha;
					os.count++;
					logger.info("Last issue: "+org.eventId);
					continue;
				}
			}
			
		}
		
	}

	public void onMessage(Message message) {
		if(message instanceof BytesMessage){
			BytesMessage tm = (BytesMessage)message;
			processLocation(tm);
		}
	}
	
	/**
	 * Any failure while reading or handling the message is logged and the message is dropped.
	 */
	private void processLocation(BytesMessage tm){
		try{
			// pick messages are not handled here
			if(tm.getJMSDestination().toString().indexOf("pick")!=-1){
				return ;
			}
			byte[] buf = new byte[(int)tm.getBodyLength()];
			tm.readBytes(buf);
			ByteArrayInputStream bai = new ByteArrayInputStream(buf); 
			// The overrides reject any class or proxy interface that isKnownClass does not accept
			// before it is loaded, so reading stops with InvalidClassException.
			ObjectInputStream ois = new ObjectInputStream(bai){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!isKnownClass(desc.getName())){
						throw new InvalidClassException(desc.getName(), "Unexpected class in origin message");
					}
					return super.resolveClass(desc);
				}
				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					for(String itf : interfaces){
						if(!isKnownClass(itf)){
							throw new InvalidClassException(itf, "Unexpected interface in origin message");
						}
					}
					return super.resolveProxyClass(interfaces);
				}
			};
			RtsOrigin org = (RtsOrigin) ois.readObject();
			ois.close();
			if(org==null) return ;
			// Region name from the coordinates, logged below and tested by isInChina in the SMS
			// checks.
			org.location = GeoRegionNetcdf.getPointName(org.lat, org.lon);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			
			StringBuffer sb = new StringBuffer(512);
			sb.append("EventID: "+org.eventId);
			sb.append("O.T.: "+sdf.format(org.originTime));
			sb.append(", Lat: "+DoubleFormat.toString(org.lat,2));
			sb.append(", Lon: "+DoubleFormat.toString(org.lon,2));
			sb.append(", Depth: "+DoubleFormat.toString(org.depth,1));
			sb.append(", Ml="+DoubleFormat.toString(org.ml_avg,2));
			sb.append(", mb="+DoubleFormat.toString(org.mb_avg,2));
			sb.append(", mB="+DoubleFormat.toString(org.mB_avg,2));
			sb.append(", mB="+DoubleFormat.toString(org.mB_avg,2));
			sb.append(", mB_nst="+org.mB_nst);
			sb.append(", RMS: "+DoubleFormat.toString(org.rms_res,2));
			sb.append(", SendTime: "+sdf.format(new Date()));
			sb.append(", PhaseNum: "+org.arr.size());
			sb.append(", region="+org.location);
			logger.info(sb.substring(0));	
			
			// md5hash doubles as a marker: the value "EEW" identifies an early-warning origin here
			// and in run0.
			if(this.onlyEEW && (!org.md5hash.equals("EEW")) ){
				logger.info(org.id + " is not EEW message."); return ;
			}
			
			if(!feed(org)){
				logger.info("This result is not handled: " + org.eventId);
			}
			
		}catch(Exception ex){
			logger.warn(ex.getMessage(),ex);
		}
	}
	
	private boolean regionCheck(){
		return true;
	}
	
	/**
	 * Classes accepted when reading an origin message: JDK classes, classes of this system, and arrays of them or of primitives.
	 */
	private static boolean isKnownClass(String name){
		// Strips array dimensions and the L...; wrapper of object element types, so "[I" becomes
		// "I" and is accepted as a primitive code, while "[Ljava.lang.String;" becomes
		// "java.lang.String".
		String n = name;
		while(n.startsWith("[")) n = n.substring(1);
		if(n.length() == 1) return true;
		if(n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length()-1);
		return n.startsWith("java.") || n.startsWith("cn.org.ralrivel.");
	}
	
	/**
	 * True when the region name contains "China" or "Taiwan"; the match is case-sensitive.
	 */
	private boolean isInChina(String feName){
		int idx = feName.indexOf("China");
		if(idx != -1) return true;
		if(feName.indexOf("Taiwan")!=-1) return true;
		return false;
	}
	
	/**
	 * 
	 * @param count first is zero.
	 */
	private void eewSmsAlarm(RtsOrigin org, int count){
		 // The magnitude comes from the ML average and depth alone, with the other magnitudes
		 // passed as NaN, and nst counts phases. Thresholds are strict: in China above 3.0 with
		 // over 5 phases, elsewhere above 5.8 with over 10, so an ML of exactly 3.0 sends nothing.
		 boolean inChina = this.isInChina(org.location);
		 int nst = org.arr.size();
		 double nan = Double.NaN;
		 MagnitudeInf mi = MagnitudeFactory.newMagnitude();
		 MagnitudeInf.Mag mag = mi.getPreferredMag(org.ml_avg, nan, nan, nan, nan, nan, org.depth);
		 float ms = (float) mag.value;
		 if(inChina){
			 if(ms > 3.0f && nst > 5){
				 smsAlarm(org);
			 }
		 }else{
			 if(ms > 5.8f && nst > 10){
				 smsAlarm(org);
			 }
		 }
	}
	
	/**
	 * 
	 * @param count first is zero.
	 */
	private void politicSmsAlarm(RtsOrigin org, int count){
		 // Uses Mw converted from the mB average, with the mB station count. In China, Mw above
		 // 4.5 with over 15 stations qualifies: above 5.5 every issue alarms, otherwise only the
		 // second (count 1). Elsewhere, Mw above 5.8 with over 15 stations qualifies: above 7.0
		 // every issue alarms, otherwise only the third (count 2). Example: Mw 5.0 in China from
		 // 20 stations alarms once, on the second issue.
		 boolean inChina = this.isInChina(org.location);
		 int nst = org.mB_nst;
		 float mw = (float) Magnitude.compute_Mw_from_mB(org.mB_avg);
		 if(inChina){
			 if(mw > 4.5f && nst > 15){
				 if(mw > 5.5f){
					 smsAlarm(org);
				 }else{
					 if(count==1) smsAlarm(org);
				 }
			 }
		 }else{
			 if(mw > 5.8f && nst > 15){
				 if(mw > 7.0f){
					 smsAlarm(org);
				 }else{
					 if(count==2) smsAlarm(org);
				 }
			 }
		 }
	}
	
	
	
	/**
	 * Override method in parent class {@link RtsOriginHandler#feed(RtsOrigin)}.
	 */
	@Override
	public boolean feed(RtsOrigin org) {
		// Starts from the parent's decision, but an origin with 100 or more phases is accepted
		// regardless of it.
		boolean r = super.feed(org);
		if(org.arr.size() > 99){
			r = true;
		}
		if(!r) return r;
		r = regionCheck();
		if(!r) return r;
		// A new event gets its first-receipt time and count 0, so the next run0 pass issues it; a
		// known event only has its origin replaced, keeping its timing and count.
		OriginStatus os = origins.get(org.eventId);
		if(os==null){
			os = new OriginStatus();
			os.org = org;
			os.firstReceiveTime = System.currentTimeMillis()/1000;
			origins.put(org.eventId,os);
			os.count = 0;
		}else{
			os.org = org; // use a newer one.
			origins.put(org.eventId,os);
		}
		// Wakes the polling thread so the new origin is checked without waiting out the 500 ms
		// timeout.
		synchronized(origins){
			origins.notifyAll();
		}
		return true;
	}
	
	private void truncate(){
		List<String> todelete = new LinkedList<String>();
		// Events first received more than 1800 s ago are dropped, however recently they were
		// updated.
		long min = System.currentTimeMillis()/1000 - (60*30);
		for(OriginStatus os : origins.values()){
			if(os.firstReceiveTime < min){
				todelete.add(os.org.eventId);
			}
		}
		for(String id:todelete){
			origins.remove(id);
		}
	}

	/**
	 * This sending will run in a new thread!
	 * @param org origin to send
	 */
	private void sendToEqim(final RtsOrigin org){
		if(lissClient==null){
			return ;
		}
		Thread thr = new Thread(){
			public void run(){
				try {
					RtsPhase[] phases = new RtsPhase[org.arr.size()];
					org.arr.toArray(phases);
					
					SourceParam src = DBUtil.toSourceParam(seedVolumeService, org, phases.length);
					// A non-ML magnitude source is appended to the place name, so a source of mb
					// turns a location X into X(mb).
					if(! src.getMSource().equalsIgnoreCase("ML")){
						src.setLocation(src.getLocation() + "(" + src.getMSource() + ")");
					}
					int eqimMsgType = 65570; // 0x10022
					Catalog c = new CatalogA();
					String event_id = org.eventId;
					
					EventInfoUtils.buildCatalog(c, event_id, src, phases, seedVolumeService);
					for(Phase ph: c.getPhases()){
						// Each phase gets a pick built from fixed automatic-picker settings plus
						// the phase's own time and channel, with creation time set to now.
						Pick pck = new Pick();
						pck.setChannelLocator(ph.getChannelLocator());
						pck.setCreateTime(new Date());
						pck.setCreateTimeFrac(0);
						pck.setFilterId("Butterworth bandpass 0.7Hz~2Hz, 4");
						pck.setPhaseHintCode("P");
						pck.setPickerId("STA/LTA");
						pck.setFullPickTime(ph.getFullPhaseTime());
						pck.setStatus("automatic");
						pck.setId(Pick.buildId(pck));
						ph.setPick(pck);
					}
					EqimLocation eqimLocation = EqimUtils.buildEqimLocation(networkInfo.getCode(),
							networkInfo.getChineseName(),null,c);
					
					eqimLocation.getCatalog().setLocationCname(src.getLocation());
					
					// This copy is written before the phase cut below, so it holds every phase; if
					// the log directory is missing, the IOException ends this send.
					FileOutputStream fw = new FileOutputStream("log/"+c.getId()+".xml");
					EqimUtils.writeEqimLocation(fw, eqimLocation);
					fw.close();
					
					// use at most 300 picks.
					if(eqimLocation.getPhase()!=null && eqimLocation.getPhase().length >= 300){
						cn.org.ralrivel.seis.eqim.Phase[] op = eqimLocation.getPhase();
						cn.org.ralrivel.seis.eqim.Phase[] np = new cn.org.ralrivel.seis.eqim.Phase[300];
						for(int i=0;i<np.length;i++){
							np[i] = op[i];
						}
						eqimLocation.setPhase(np);
					}
					
					
					ByteArrayOutputStream baOs = new ByteArrayOutputStream(8192);
					EqimUtils.writeEqimLocation(baOs, eqimLocation);
					byte[] xmlBuf = baOs.toByteArray();
					baOs.flush();
					baOs.close();
					
					// Wraps the serialized XML with the message type, network code and server host
					// into the single result sent.
					Result res = Result.buildResult(true, 6, eqimMsgType, 
							networkInfo.getCode(), lissClient.getHost(), 
							0, new Date(),xmlBuf);
					Result[] ress = new Result[1];
					for(int i=0;i<ress.length;i++) ress[i] = res;
					
					synchronized(lissClient){ // one connection at a time: the sending threads share the client
						lissClient.connect();
						// quit runs in finally, so the connection is closed even when sending
						// fails.
						try {
							lissClient.sendResult("LOC", ress);
						} finally {
							lissClient.quit();
						}
					}
					logger.info("Sent to EQIM");
				} catch (IOException ex) {
					logger.warn(ex.getMessage(),ex);
				} catch(LissException lisEx){
					logger.warn(lisEx.getMessage(),lisEx);
				}catch (Exception e) {
					logger.warn(e.getMessage(),e);
				}
			}
		};
		thr.start();
	}
    
	/**
	 * This sending will run in a new thread
	 * @param org
	 */
	void smsAlarm(final RtsOrigin org){
    	// Without an SMS client nothing is sent; otherwise the send runs on its own thread so the
    	// caller does not wait on it.
    	if(smsClient==null) {
    		return ;
    	}
    	Thread thr = new Thread(){
    		public void run(){
            	smsClient.setMessageSMS(org.toSMSAlarmString());
            	smsClient.send();
    		}
    	};
    	thr.start();
	}
	
	/**
	 * Passes nine arguments: origin date and time, latitude and longitude to one decimal, depth
	 * with no decimals, magnitude type and value, RMS residual and phase count. mb is chosen only
	 * when there are more mb amplitudes than ML amplitudes, so a tie gives ML. The call blocks
	 * until the program exits.
	 */
	public void extenalShell(final RtsOrigin org){
		if(program == null){
			return ;
		}
		try{
			String cmdArray[] = new String[10];
			cmdArray[0] = program;
			cmdArray[1] = String.format("%1$tY-%1$tm-%1$td",org.originTime);
			cmdArray[2] = String.format("%1$tH:%1$tM:%1$tS",org.originTime);
			cmdArray[3] = String.format("%1$.1f",org.lat);
			cmdArray[4] = String.format("%1$.1f",org.lon);
			cmdArray[5] = String.format("%1$.0f",org.depth);
			
			if(org.amp_mb.size() > org.amp_ml.size()){
				cmdArray[6] = "mb";
				cmdArray[7] = String.format("%1$.1f",org.mb_avg);
			}else{
				cmdArray[6] = "ML";
				cmdArray[7] = String.format("%1$.1f",org.ml_avg);	
			}
			cmdArray[8] = String.format("%1$.1f",org.rms_res);
			cmdArray[9] = ""+org.arr.size();
			ProcessBuilder builder = new ProcessBuilder(cmdArray);
			builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD); // unread, it would fill the pipe and stop the program
		    Process process = builder.start();
		    process.waitFor();
		}catch(Exception ex){
			logger.warn(ex.getMessage(),ex);
		}
	}
	/**
	 * Per-event issue state: latest origin, first-receipt time in seconds, phase count at the last
	 * issue, and number of issues sent so far.
	 */
	private static class OriginStatus{
		public RtsOrigin org;
		public long firstReceiveTime;
		public int pre_npha=0;
		public int count = 0;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}


	public void setNetworkInfo(NetworkInfo networkInfo) {
		this.networkInfo = networkInfo;
	}


	public void setLissClient(LissClient lissClient) {
		this.lissClient = lissClient;
	}


	public SMSClient getSmsClient() {
		return smsClient;
	}


	public void setSmsClient(SMSClient smsClient) {
		this.smsClient = smsClient;
	}


	public void setOnlyEEW(boolean onlyEEW) {
		this.onlyEEW = onlyEEW;
	}


	/**
	 * Retries building the Spring context every 30 s until it succeeds, then starts the polling
	 * thread named o2e and the listener container bean.
	 */
	public static void main(String[] args) {
		Log4jConfig.loadForMain("RtsOrigin2EQIM.properties");
		System.out.println("Version: "+RtsOrigin2EQIM.version);
		logger.info("Start ...");
		while(true){
			try{
				ctx = new FileSystemXmlApplicationContext(new String[] { "RtsOrigin2EQIM.xml" });
				break;
			}catch(Exception e){
				logger.warn(e.getMessage(),e);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e1) {}
			}
		}
		RtsOrigin2EQIM o2e = (RtsOrigin2EQIM) ctx.getBean("rtsOrigin2EQIM");
		Thread thr = new Thread(o2e);
		thr.setName("o2e");
		thr.start();
		DefaultMessageListenerContainer container = (DefaultMessageListenerContainer) ctx.getBean("rtsOriginContainer");
		container.start();
	}

}
