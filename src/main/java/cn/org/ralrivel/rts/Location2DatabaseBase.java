/*
 * Receives located origins as serialized objects over JMS, holds the newest origin of each event
 * for a short wait, then writes it to the database and hands it on. onMessage decodes a
 * BytesMessage through a class allowlist and passes the origin to add, which keys it by event id
 * in a concurrent map shared with run. run is meant for its own thread: it polls that map every
 * 100 ms, writes each entry whose wait has elapsed through DBUtil, then notifies the
 * AutoLocationHandler and RtsOriginAlarm if they are set. Nothing is written until a
 * SeedVolumeService is set, and stop ends the loop after its current round.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.convert.DoubleFormat;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.seis.regions.geotools.GeoRegionNetcdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

/**
 * 定位结果保存数据库
 */
public class Location2DatabaseBase extends AbstractRtsOriginHandler implements MessageListener, Runnable {
	static Logger logger = Logger.getLogger(Location2DatabaseBase.class);
	/**
	 * Pending entries keyed by event id, one per event, filled by add on the message thread and
	 * drained by run.
	 */
	private ConcurrentHashMap<String, EventEntry> hashes = new ConcurrentHashMap<String, EventEntry>(128);
	private SeedVolumeService seedVolumeService;
	private AutoLocationHandler autoLocationHandler;
	private RtsOriginAlarm rtsOriginAlarm;
	/**
	 * Passed unchanged to DBUtil.writeRtsOrigin on every write.
	 */
	private boolean onlyOneCatalog = false;
	private boolean onlyEEW = false;
	/**
	 * Cleared by stop; run checks it once per 100 ms round.
	 */
	private boolean running = true;

	/**
	 * 
	 * @return SeedVolumeService
	 */
	public SeedVolumeService getSeedVolumeService() {
		return seedVolumeService;
	}

	/**
	 * 
	 * @param seedVolumeService
	 *            SeedVolumeService
	 */
	public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
		this.seedVolumeService = seedVolumeService;
	}

	/**
	 * 
	 * @param alh
	 *            AutoLocationHandler
	 */
	public void setAutoLocationHandler(AutoLocationHandler alh) {
		autoLocationHandler = alh;
	}

	/**
	 * 定时将到期的定位结果写入数据库
	 */
	public void run() {
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// Without a service, queued entries stay in the map and are written once one is set.
			if (seedVolumeService == null)
				continue;

			for (EventEntry e : hashes.values()) {
				long now = System.currentTimeMillis();
				// An entry is due once its first-arrival stamp plus nsec seconds has passed, e.g.
				// stamp 1000 ms with nsec 3 is written at 4000 ms or later.
				if (e.stamp + e.nsec * 1000 > now)
					continue;
				// Taken off before the write, so that an origin arriving meanwhile makes a new entry.
				hashes.remove(e.eventId);
				RtsOrigin origin = e.org;
				// The region name is looked up just before writing, replacing whatever location
				// came with the message.
				origin.location = GeoRegionNetcdf.getPointName(origin.lat, origin.lon);
				try {
					DBUtil.writeRtsOrigin(seedVolumeService, origin, onlyOneCatalog);
					logger.info("Wrote Origin to DB: " + origin);
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
					// written on a later round (unless a newer origin of the event came meanwhile), and passed on then
					hashes.putIfAbsent(e.eventId, e);
					continue;
				}
				// The handler and the alarm see an origin only after it was written; an alarm
				// failure is logged and the origin is not queued again.
				if (autoLocationHandler != null)
					autoLocationHandler.sendId(origin);
				if (rtsOriginAlarm != null) {
					try {
						rtsOriginAlarm.feed(origin);
					} catch (Exception ex) {
						logger.warn(ex.getMessage(), ex);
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

	/**
	 * @param tm
	 *            BytesMessage
	 * 
	 */
	private void processLocation(BytesMessage tm) {
		try {
			// 忽略震相（pick）消息
			if (tm.getJMSDestination().toString().indexOf("pick") != -1)
				return;
			byte[] buf = new byte[(int) tm.getBodyLength()];
			tm.readBytes(buf);
			ByteArrayInputStream bai = new ByteArrayInputStream(buf);
			// resolveClass is checked for every class in the stream, so a class outside
			// isAcceptedClass fails the read with InvalidClassException before it is loaded; the
			// catch below logs it.
			ObjectInputStream ois = new ObjectInputStream(bai) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAcceptedClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in location message");
					return super.resolveClass(desc);
				}
			};
			// A stream holding some other allowed type fails this cast, which is also caught and
			// logged.
			RtsOrigin origin = (RtsOrigin) ois.readObject();
			ois.close();
			if (origin == null)
				return;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			StringBuffer sb = new StringBuffer(128);
			sb.append("O.T.: " + sdf.format(origin.originTime));
			sb.append(", Lat: " + DoubleFormat.toString(origin.lat, 2));
			sb.append(", Lon: " + DoubleFormat.toString(origin.lon, 2));
			sb.append(", Depth: " + DoubleFormat.toString(origin.depth, 1));
			sb.append(", Ml=" + DoubleFormat.toString(origin.ml_avg, 2));
			sb.append(", mb=" + DoubleFormat.toString(origin.mb_avg, 2));
			sb.append(", M_med=" + DoubleFormat.toString(origin.m_med, 2));
			sb.append(", RMS: " + DoubleFormat.toString(origin.rms_res, 2));
			sb.append(", SendTime: " + sdf.format(new Date()));
			sb.append(", PhaseNum: " + origin.arr.size());
			sb.append(", Location=" + origin.location);
			logger.info(sb.substring(0));
			add(origin);
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * @param name
	 *            class name from the serialized stream
	 * @return boolean
	 */
	private static boolean isAcceptedClass(String name) {
		// Leading '[' marks are stripped to get the element type: "[I" becomes "I", a one-letter
		// primitive, and is accepted; "[[Ljava.util.Date;" becomes "java.util.Date" and passes the
		// prefix test below.
		String n = name;
		while (n.startsWith("["))
			n = n.substring(1);
		if (name.startsWith("[")) {
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("cn.org.ralrivel.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}

	/**
	 * @param origin
	 *            RtsOrigin
	 */
	public void add(RtsOrigin origin) {
		// When the inherited feed returns false the origin is only logged and never queued.
		if (!feed(origin)) {
			logger.info("This result is not write to DB.");
			return;
		}

		// With onlyEEW set, only origins whose md5hash equals "EEW" go on.
		if (onlyEEW && !origin.md5hash.equals("EEW")) {
			logger.info("This result is not EEW.");
			return;
		}
		logger.info("adding Origin to hashes: " + origin.id);
		// Origins without an event id are grouped under their own id.
		if (origin.eventId == null)
			origin.eventId = origin.id;
		EventEntry e = hashes.get(origin.eventId);
		if (e == null) {
			e = new EventEntry();
			e.org = origin;
			e.eventId = origin.eventId;
			e.stamp = System.currentTimeMillis();
			// 震相越多，等待更新的秒数越长
			int nph = origin.arr.size();
			int sec = 0;
			if (nph < 10)
				sec = 0;
			else if (nph < 20)
				sec = 1;
			else if (nph < 50)
				sec = 3;
			else if (nph < 100)
				sec = 10;
			else if (nph < 300)
				sec = 15;
			else if (nph < 500)
				sec = 20;
			else
				sec = 30;
			e.nsec = sec;
			hashes.put(origin.eventId, e);
		} else {
			// Only the origin is replaced; stamp and nsec stay from the first origin, so later
			// updates never extend the wait.
			e.org = origin;
		}
		logger.info("added Origin to hashes: " + origin);
	}

	/**
	 * 
	 * @return RtsOriginAlarm
	 */
	public RtsOriginAlarm getRtsOriginAlarm() {
		return rtsOriginAlarm;
	}

	/**
	 * 
	 * @param rtsOriginAlarm
	 *            RtsOriginAlarm
	 */
	public void setRtsOriginAlarm(RtsOriginAlarm rtsOriginAlarm) {
		this.rtsOriginAlarm = rtsOriginAlarm;
	}

	/**
	 * 
	 * @param onlyOneCatalog
	 *            boolean
	 */
	public void setOnlyOneCatalog(boolean onlyOneCatalog) {
		this.onlyOneCatalog = onlyOneCatalog;
	}

	/**
	 * 
	 * @param onlyEEW
	 *            boolean
	 */
	public void setOnlyEEW(boolean onlyEEW) {
		this.onlyEEW = onlyEEW;
	}

	public void stop() {
		running = false;
	}

	/**
	 * One pending event: stamp is the first arrival in ms, nsec the wait in seconds, org the
	 * latest origin.
	 */
	static class EventEntry {
		long stamp = -1;
		RtsOrigin org;
		int nsec;
		String eventId;
	}

}
