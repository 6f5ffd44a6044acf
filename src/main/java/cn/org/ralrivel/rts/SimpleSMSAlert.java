/*
 * Receives serialized origins from a JMS listener, keeps one entry per origin id, and sends SMS
 * alerts from a background thread. onMessage deserializes only classes from allowed packages, logs
 * a summary and passes the origin to add. add filters it through feed, records first-seen time and
 * pick count, and wakes the thread. run rechecks the map at least every 2 s and decides per entry
 * whether to send. main builds the Spring context, then starts that thread and the listener
 * container.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.DoubleFormat;
import cn.org.ralrivel.sms.SMSClient;
import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class SimpleSMSAlert extends AbstractRtsOriginHandler implements
		MessageListener, Runnable {
	static Logger logger = Logger.getLogger(SimpleSMSAlert.class);
	static FileSystemXmlApplicationContext ctx;
	/**
	 * Per-origin send state: org is the newest version, firstTime and firstPickCount come from the
	 * first sighting, and count is how many SMS were sent.
	 */
	class AlertEntry {
		RtsOrigin org;
		long firstTime;
		long firstPickCount;
		int count = 0;
	}

	/**
	 * Keyed by origin id; add writes it from listener threads while run reads and prunes it, hence
	 * a concurrent map.
	 */
	private ConcurrentHashMap<String, AlertEntry> hash = new ConcurrentHashMap<String, AlertEntry>();
	private Object lock = new Object();

	public void run() {
		// Base interval in ms: a second alert needs an entry older than this, and an entry is
		// dropped once it is older than twenty of these, 600 s.
		int timeout = 30000;
		while (true) {
			try {
				synchronized (lock) {
					// Waits up to 2 s, or less when add notifies, so new origins are checked
					// promptly.
					lock.wait(2000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			long now = System.currentTimeMillis();
			Iterator<AlertEntry> it = hash.values().iterator();
			while (it.hasNext()) {
				AlertEntry e = it.next();
				if (now - e.firstTime > timeout * 20) {
					hash.remove(e.org.getId());
				} else if (now - e.firstTime > timeout && e.count > 1
						|| now - e.firstTime < timeout && e.count > 0
						|| now - e.firstTime > timeout && e.count > 0
						&& e.org.pcks.size() <= e.firstPickCount) {
					// already sent, nothing new to report
				} else {
					// Reached when nothing was sent yet, or when one alert went out, 30 s have
					// passed and the pick count has grown since first sighting. For example, an
					// entry with 5 picks sends at once, and sends again after 30 s if it now has
					// 7.
					e.count++;
					smsClient.setMessageSMS(e.org.toEEWString());
					smsClient.send();
				}
			}
		}
	}

	public void add(RtsOrigin org1) {

		// Origins rejected by the inherited feed check go no further.
		if (!feed(org1)) {
			logger.info("Ignore this message.");
			return;
		}
		String id = org1.getId();
		AlertEntry e = hash.get(id);
		long now = System.currentTimeMillis();
		if (e == null) {
			e = new AlertEntry();
			e.firstTime = now;
			e.firstPickCount = org1.pcks.size();
			e.org = org1; // before the alert thread can see the entry
			hash.put(id, e);
		}

		// Swaps in the newest update so later alerts use its text and pick count; firstTime and
		// firstPickCount stay from the first sighting.
		e.org = org1;
		synchronized (lock) {
			lock.notify();
		}
		logger.info("Added Origin to queue: " + org1.id);
	}

	public void onMessage(Message message) {
		if (message instanceof BytesMessage) {
			BytesMessage tm = (BytesMessage) message;
			processLocation(tm);
		}
	}

	private void processLocation(BytesMessage tm) {
		try {
			byte[] buf = new byte[(int) tm.getBodyLength()];
			tm.readBytes(buf);
			ByteArrayInputStream bai = new ByteArrayInputStream(buf);
			// Every class named in the stream, nested field types included, must pass
			// isAcceptedClass before it loads. Any other class ends the read with
			// InvalidClassException, which the catch below logs.
			ObjectInputStream ois = new ObjectInputStream(bai) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAcceptedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in origin message");
					}
					return super.resolveClass(desc);
				}
			};
			Object obj = ois.readObject();
			ois.close();
			if (!(obj instanceof RtsOrigin)) {
				return;
			}
			RtsOrigin org1 = (RtsOrigin) obj;
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			StringBuffer sb = new StringBuffer(128);
			sb.append("O.T.: " + sdf.format(org1.originTime));
			sb.append(", Lat: " + DoubleFormat.toString(org1.lat, 2));
			sb.append(", Lon: " + DoubleFormat.toString(org1.lon, 2));
			sb.append(", Depth: " + DoubleFormat.toString(org1.depth, 1));
			sb.append(", Ml=" + DoubleFormat.toString(org1.ml_avg, 2));
			sb.append(", mb=" + DoubleFormat.toString(org1.mb_avg, 2));
			sb.append(", M_med=" + DoubleFormat.toString(org1.m_med, 2));
			sb.append(", RMS: " + DoubleFormat.toString(org1.rms_res, 2));
			sb.append(", SendTime: " + sdf.format(new Date()));
			sb.append(", PhaseNum: " + org1.arr.size());
			sb.append(", Location=" + org1.location);
			logger.info(sb.substring(0));
			add(org1);
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	private static final String[] ACCEPTED_PACKAGES = { "cn.org.ralrivel.",
			"java.lang.", "java.util.", "java.math." };

	private static boolean isAcceptedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		for (String p : ACCEPTED_PACKAGES) {
			if (n.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	private SMSClient smsClient;
	
	public void setSmsClient(SMSClient smsClient) {
		this.smsClient = smsClient;
	}

	public static void main(String[] args) {
		Log4jConfig.loadForMain("SimpleSMSAlert.properties");
		logger.info("Start SimpleSMSAlert...");
		// Retries building the context every 30 s until it succeeds.
		while (true) {
			try {
				ctx = new FileSystemXmlApplicationContext("SimpleSMSAlert.xml");
				break;
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
				}
			}
		}
		SimpleSMSAlert simpleSMSAlert = (SimpleSMSAlert) ctx.getBean("simpleSMSAlert");
		Thread thr = new Thread(simpleSMSAlert);
		thr.start();
		final DefaultMessageListenerContainer container = (DefaultMessageListenerContainer) ctx.getBean("locationListenerContainer");
		container.start();
		// Stops the listener before closing the context.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				container.stop();
				ctx.close();
			}
		});
	}
}
