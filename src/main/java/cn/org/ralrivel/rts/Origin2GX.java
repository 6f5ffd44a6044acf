/*
 * Receives earthquake origins from a JMS listener and from LISS result servers, and forwards each
 * as a single text line over a fresh TCP socket to a configured host and port. JMS origins go
 * through feed into a shared map keyed by eventId. A background thread wakes on notifyAll or every
 * 500 ms and resends an event in fixed time windows after its first arrival, but only when its
 * phase count has grown. Origins from the LISS receivers bypass the map and are sent at once. main
 * builds the bean through Spring, starts the receivers and the resend thread, and only then starts
 * the JMS container.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.DoubleFormat;
import cn.org.ralrivel.liss.client.LissClient;
import cn.org.ralrivel.liss.client.LissException;
import cn.org.ralrivel.liss.client.LissTransferType;
import cn.org.ralrivel.seis.config.XmlLocation;
import cn.org.ralrivel.seis.regions.geotools.GeoRegionNetcdf;
import cn.org.ralrivel.sss.message.Result;
import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class Origin2GX extends AbstractRtsOriginHandler implements MessageListener, Runnable{
	
	static Logger logger = Logger.getLogger(Origin2GX.class);

	static ApplicationContext ctx;
	
	private final ScheduledExecutorService scheduler = Executors
													.newScheduledThreadPool(5);
	
	/**
	 * Shared by the JMS thread (feed) and the resend thread (run0); also used as the monitor that
	 * feed notifies.
	 */
	private ConcurrentHashMap<String, OriginStatus> origins = new ConcurrentHashMap<String, OriginStatus>();	
	
	/**
	 * firstReceiveTime is in epoch seconds; count is how many times the event has been sent;
	 * pre_npha is the phase count at the last send.
	 */
	private static class OriginStatus{
		public RtsOrigin org;
		public long firstReceiveTime;
		public int pre_npha = 0;
		public int count = 0;
	}
	
	private LissClient auClient;
	private LissClient ccClient;	
	private EQIMReceiver auReceiver;
	private EQIMReceiver ccReceiver;	
	private String network;	
		
	private boolean onlyEEW = false;
	
	private String targetHost = "10.45.2.164";
	private int targetPort = 7956;

	public LissClient getAuClient() {
		return auClient;
	}

	public void setAuClient(LissClient auClient) {
		this.auClient = auClient;
	}

	public LissClient getCcClient() {
		return ccClient;
	}

	public void setCcClient(LissClient ccClient) {
		this.ccClient = ccClient;
	}

	public EQIMReceiver getAuReceiver() {
		return auReceiver;
	}

	public void setAuReceiver(EQIMReceiver auReceiver) {
		this.auReceiver = auReceiver;
	}

	public EQIMReceiver getCcReceiver() {
		return ccReceiver;
	}

	public void setCcReceiver(EQIMReceiver ccReceiver) {
		this.ccReceiver = ccReceiver;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public boolean isOnlyEEW() {
		return onlyEEW;
	}

	public void setOnlyEEW(boolean onlyEEW) {
		this.onlyEEW = onlyEEW;
	}
	
	public Origin2GX() {
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	public int getTargetPort() {
		return targetPort;
	}

	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}
	
	
	public void run() {
		while(true){
			synchronized(origins){
				try {
					// The timeout makes run0 run at least about twice a second, so the time
					// windows are checked even when no new origins arrive.
					origins.wait(500);
				} catch (InterruptedException e) {
					
				}
			}
			run0();
		}
	}
	
	public void run0(){
		// Stale entries are dropped before the scan, so the loop never resends them.
		truncate();
		// This local hides the network field, so every line sent from this loop carries the ID
		// "JEEW".
		String network = "JEEW";
		for(OriginStatus os: origins.values()){
			
			RtsOrigin origin = os.org;
			int npha = origin.arr.size();

			long crt = System.currentTimeMillis()/1000;
			
			// A new event is sent at once, with no time or phase-count condition.
			if(os.count == 0){
				try {
					processRtsOrigin(origin, network);
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
				os.pre_npha = npha;
				os.count++;
				logger.info("First issue: " + origin.eventId);
				continue;
			}
						
			if(origin.md5hash.equals("EEW")){
				
				// For EEW origins the second send needs an age strictly between 15 and 25 s. For
				// example, a first arrival at t=100 with phases growing from 8 to 12 is resent in
				// any pass with t from 116 to 124. count<2 keeps it to one resend per window.
				if(crt - os.firstReceiveTime > 15 && crt - os.firstReceiveTime < 25){
					if(os.pre_npha < npha && os.count < 2){
						processRtsOrigin(origin, network);
						os.pre_npha = npha;
						os.count++;
						logger.info("Second issue: " + origin.eventId);
						continue;
					}
				} 

				// The final EEW send is allowed between 50 and 60 s. If the phase count has not
				// grown by then, nothing further is sent.
				if(crt - os.firstReceiveTime > 50 && crt - os.firstReceiveTime < 60){
					if(os.pre_npha < npha && os.count < 3){
						processRtsOrigin(origin, network);
						os.pre_npha = npha;
						os.count++;
						logger.info("Last issue: " + origin.eventId);
						continue;
					}
				}
				
			}else{
				// Non-EEW origins use the later windows: 60 to 120 s, then 120 to 180 s, with the
				// same phase-growth rule.
				if(crt - os.firstReceiveTime > 60 && crt - os.firstReceiveTime < 120){
					if(os.pre_npha < npha && os.count < 2){
						processRtsOrigin(origin, network);
						os.pre_npha = npha;
						os.count++;
						logger.info("Second issue: " + origin.eventId);
						continue;
					}
				} 
				if(crt - os.firstReceiveTime > 120 && crt - os.firstReceiveTime < 180){
					if(os.pre_npha < npha && os.count < 3){
						processRtsOrigin(origin, network);
						os.pre_npha = npha;
						os.count++;
						logger.info("Third issue: " + origin.eventId);
						continue;
					}
				}				
			}
			
		}
	}
	
	public void onMessage(Message message) {
		if (message instanceof BytesMessage) {
            BytesMessage tm = (BytesMessage) message;
           	processLocation(tm);
        }
	}
	
	private void processLocation(BytesMessage tm) {
		try {
		
			// Messages whose destination name contains "pick" are skipped before the body is read.
			if(tm.getJMSDestination().toString().indexOf("pick") != -1) return;
			
			// The whole body is read into memory; the cast assumes the body length fits in an int.
			byte[] buf = new byte[(int) tm.getBodyLength()];
			tm.readBytes(buf);
			ByteArrayInputStream bai = new ByteArrayInputStream(buf);
			// resolveClass rejects any class for which isAllowedClass returns false. The resulting
			// InvalidClassException lands in the catch below and is only logged.
			ObjectInputStream ois = new ObjectInputStream(bai) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in RtsOrigin message");
					}
					return super.resolveClass(desc);
				}
			};
			RtsOrigin origin = (RtsOrigin) ois.readObject();
			ois.close();
			if (null == origin) return;
				
			// The region name is looked up from lat and lon and kept on the origin, so the later
			// send line includes it.
			origin.location = GeoRegionNetcdf.getPointName(origin.lat, origin.lon);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");			
			StringBuffer sb = new StringBuffer(512);
			
			sb.append("EventID: " + origin.eventId);
			sb.append(": O.T.: " + sdf.format(origin.originTime));
			sb.append(", Lat: " + DoubleFormat.toString(origin.lat, 2));
			sb.append(", Lon: " + DoubleFormat.toString(origin.lon, 2));
			sb.append(", Depth: " + DoubleFormat.toString(origin.depth, 1));
			sb.append(", Ml=" + DoubleFormat.toString(origin.ml_avg, 2));
			sb.append(", mb=" + DoubleFormat.toString(origin.mb_avg, 2));			
			
			sb.append(", mB=" + DoubleFormat.toString(origin.mB_avg, 2));
			sb.append(", mB=" + DoubleFormat.toString(origin.mB_avg, 2));			
			sb.append(", mB_nst=" + origin.mB_nst);
			sb.append(", RMS: " + DoubleFormat.toString(origin.rms_res, 2));
			sb.append(", SendTime: " + sdf.format(new Date()));
			sb.append(", PhaseNum: " + origin.arr.size());
			sb.append(", region=" + origin.location);
			logger.info(sb.substring(0));
			// With onlyEEW set, origins whose md5hash is not "EEW" are logged and dropped before
			// feed.
			if(onlyEEW && !origin.md5hash.equals("EEW")) {
				logger.info(origin.id + " is not EEW message.");
				return;
			}
			if (feed(origin)) return;
			logger.info("This result is not handled: " + origin.eventId);
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
		
	}
	



	/**
	 * Accepts primitive arrays such as "[I" or "[[D", anything under cn.org.ralrivel., and classes
	 * sitting directly in java.lang, util, sql or math. "java.util.Vector" passes,
	 * "java.util.concurrent.X" fails. Object arrays are judged by their element class.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array && n.length() == 1) return true;
		// An object array such as "[Ljava.lang.String;" is reduced to "java.lang.String" and then
		// judged by the package rules.
		if (array && n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
		if (n.startsWith("cn.org.ralrivel.")) return true;
		String[] pkgs = {"java.lang.", "java.util.", "java.sql.", "java.math."};
		for (String p : pkgs) {
			if (n.startsWith(p) && n.indexOf('.', p.length()) < 0) return true;
		}
		return false;
	}

	@Override
	public boolean feed(RtsOrigin org) {
				
		boolean r = super.feed(org);
		// Forces acceptance; for example, 120 phases are accepted even if super.feed returned
		// false.
		if(org.arr.size() > 99) r = true;
		if(!r) return r;
		
		OriginStatus os = origins.get(org.eventId);
		if(os == null){
			os = new OriginStatus();
			os.org = org;
			os.firstReceiveTime = System.currentTimeMillis() / 1000;
			origins.put(org.eventId, os);
			os.count = 0;			
		}else{
			// An update keeps the first receive time and send count, replacing only the origin.
			// This lets run0 compare the new phase count against pre_npha.
			os.org = org;
			origins.put(org.eventId, os);
		}		

		synchronized(origins){
			origins.notifyAll();
		}
		return true;

	}	

	private void truncate(){
		List<String> todelete = new LinkedList<String>();
		// Entries first received more than 1800 s ago are removed; every resend window ends by 180
		// s.
		long min = System.currentTimeMillis() / 1000 - 1800;
		
		for(OriginStatus os: origins.values()){
			if(os.firstReceiveTime < min){
				todelete.add(os.org.eventId);
			}
		}
		
		for(String id: todelete){
			origins.remove(id);
		}
		
	}
	
	/**
	 * Builds a line such as "JEEW <time> 23.46  113.20    10 4.5 <region>" from the median
	 * magnitude. Send failures from an IOException are logged, not rethrown.
	 */
	private void processRtsOrigin(RtsOrigin origin, String networkID) {

		StringBuffer sb = new StringBuffer(128);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		sb.append(String.format("%4s ", networkID));
		sb.append(String.format("%s ", sdf.format(origin.originTime)));
		sb.append(String.format("%6.2f %7.2f %5.0f %3.1f %s",
				origin.lat, origin.lon, origin.depth, origin.m_med, origin.location));
		String msg = sb.substring(0);
		try {
			sendToGX(msg, targetHost, targetPort);
		} catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
		}
		logger.info(String.format("Sent to %s:%d, %s", targetHost, targetPort, msg));
	}

	/**
	 * Each receiver is scheduled once, 2 s and 3 s after startup. Its run loops forever, so each
	 * one permanently occupies one pool thread. A receiver is created only when its client is set.
	 */
	private void initTimer() {
		if (auClient != null) {
			logger.info("init AU receiver Client....");
			auReceiver = new EQIMReceiver(auClient, String.format("AU,%s", network));
			scheduler.schedule(auReceiver, 2, TimeUnit.SECONDS);
		}
		if (ccClient != null) {
			logger.info("init CC receiver Client....");
			ccReceiver = new EQIMReceiver(ccClient, String.format("CC,CD,%s", network));
			scheduler.schedule(ccReceiver, 3, TimeUnit.SECONDS);
		}
	}
	/**
	 * Despite extending TimerTask, it is run by the ScheduledExecutorService; networkList is a
	 * comma-separated list of accepted network IDs.
	 */
	private class EQIMReceiver extends TimerTask {

		private LissClient lissClient;
		private final String networkList;

		public boolean isConnected = false;

		public EQIMReceiver(LissClient lissClient, String networkList) {
			this.lissClient = lissClient;
			this.networkList = networkList;
		}

		@Override
		public void run() {
			if (lissClient == null || networkList == null) {
				logger.info("lissClient or networks must be set.");
				return;
			}
			while (true) {
				loopConnect();
				receiveResult();
			}
		}

		private void loopConnect() {

			// Retries every second until connectServer succeeds, logging each failure without a
			// stack trace.
			while (!isConnected) {
				try {
					connectServer();
					isConnected = true;
					logger.info("Connected " + networkList + "@" + lissClient.getHost());
					break;
				} catch (Exception ex) {
					logger.warn(ex.getMessage());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				}
			}
		}

		public void connectServer() throws IOException, LissException {
			logger.info("Connecting " + networkList + "@" + lissClient.getHost());
			lissClient.connect();
			lissClient.setType(LissTransferType.BINARY);
			lissClient.setServerPassiveMode(true);
			lissClient.setRtServerPassiveMode(true);
		}

		public void quit() {
			isConnected = false;
			logger.info("Close " + networkList + "@" + lissClient.getHost());
			try {
				lissClient.quit();
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}

		private void receiveResult() {
			Result res = null;
			// Cleared first so that any exception ends in quit, and the next loopConnect
			// reconnects.
			isConnected = false;

			try {
				InputStream in = lissClient.retrieveResult("LOC").getInputStream();
				try {
					res = Result.buildResult(in);
					isConnected = true;
				} catch (IOException IOEx) {
					res = null;
					try {
						lissClient.noop();
						isConnected = true;
					} catch (Exception ex) {
						quit();
						logger.warn(ex.getMessage(), ex);
						return;
					}
				}
				String id = null;
				boolean inNetworks = false;
				if (res == null) return;

				// The ID is the network ID followed by the message time as year, month, day, hour,
				// minute and second digits, then a dot and milliseconds.
				id = String.format("%1$s%2$tY%2$tm%2$td%2$tH%2$tM%2$tS.%2$tL", res
						.getNetworkID(), res.getMsgTime());
				inNetworks = isInNetworks(res.getNetworkID(), networkList);
				logger.info(String.format(
												"receive result: id=%s, net=%s, networks=%s, isInNetwork=%s, type=%x,",
												id, res.getNetworkID(), networkList, inNetworks, res.getType()));

				if (inNetworks) {
					// location result
					if (res.getType() == 65570) {
						XmlLocation xl = new XmlLocation();
						ByteArrayInputStream baIn = new ByteArrayInputStream(res
																.getData());
						if (xl.parseLocation(baIn)) {
							String network = xl.getNetwork().Code;
							if (network.equals("GX")) {
								// For GX, the forwarded network ID carries the LISS host, so a
								// line from each server can be told apart.
								network += "-" + lissClient.getHost();
							}
							// LISS origins are sent immediately and never enter the resend map.
							processRtsOrigin(parse(xl, id), network);
						}
					// test message from our own network
					} else if (res.getNetworkID().equals(Origin2GX.this.network)
																&& res.getType() == 65576) {
						XmlLocation xl = new XmlLocation();
						ByteArrayInputStream baIn = new ByteArrayInputStream(res
																.getData());
						if (xl.parseLocation(baIn)) {
							logger.info("Ignore this test message");
						}
					}
				}

			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				quit();
			}

		}

		/**
		 * Copies the XML source fields into a new origin, narrowing doubles to float. Every phase
		 * is marked used.
		 */
		private RtsOrigin parse(XmlLocation xl, String cata_id) {

			RtsOrigin ro = new RtsOrigin();
			ro.setId(cata_id);
			ro.setEventId(xl.getSource().Event_id);
			ro.setOriginTime(xl.getSource().O_Time);
			ro.setDetectedTime(xl.getSource().Save_time);
			ro.setLocation(xl.getSource().Location_cname);
			ro.setLat((float) xl.getSource().Lat);
			ro.setLon((float) xl.getSource().Lon);
			ro.setDepth((float) xl.getSource().Depth);

			ro.setM_med(xl.getSource().M);
			ro.setRms_res((float) xl.getSource().Rms);
			ro.setMB_nst(xl.getSource().Used_pha);

			Vector<XmlLocation.Phase> phs = xl.getPhases();
			ro.arr = new ArrayList<RtsPhase>(phs.size());

			for (XmlLocation.Phase p : phs) {
				RtsPhase rp = new RtsPhase();
				rp.used = true;
				rp.setNetCode(p.Net);
				rp.setStationCode(p.Sta_code);
				rp.setLocId(p.Loc_id);
				rp.setChanCode(p.Chan_code);
				rp.setPhaseName(p.Phase_name);
				rp.setPhaseTime(p.Phase_time);
				ro.arr.add(rp);
			}

			return ro;

		}

		/**
		 * Entries are trimmed before comparing, so "CC, CD" matches "CD". An empty list matches
		 * nothing.
		 */
		private boolean isInNetworks(String net, String networkList) {

			String[] nets = networkList.split(",");
			boolean found = false;

			for (String n : nets) {
				if (net.equals(n.trim())) {
					found = true;
					break;
				}
			}
			return found;
		}

	}
	
	
	/**
	 * Opens a new connection per message and sends the line followed by "quit"; nothing is read
	 * back.
	 */
	private void sendToGX(String msg, String host, int port) throws IOException{
		Socket s = new Socket(host, port);
		PrintWriter pw = new PrintWriter(s.getOutputStream());
		pw.println(msg);
		pw.println("quit");
		pw.close();
		s.close();
	}
	
	public static void main(String[] args) throws Exception{
		
		Log4jConfig.loadForMain("Origin2GX.properties");		
		ctx = new FileSystemXmlApplicationContext(new String[]{"Origin2GX.xml"});
		
		Origin2GX o2gx = (Origin2GX)ctx.getBean("origin2GX");
		
		// The receivers start before the resend thread and the JMS container, so the LISS clients
		// are already configured when messages begin arriving.
		o2gx.initTimer();
		Thread thr = new Thread(o2gx);
		thr.setName("o2gx");
		thr.start();
		DefaultMessageListenerContainer container = (DefaultMessageListenerContainer)ctx.getBean("rtsOriginContainer");
		container.start();
	}

}
