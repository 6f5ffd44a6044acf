/*
 * Takes serialized RtsPick objects from JMS, queues them and runs them through the AutoLocation
 * engine on a dedicated thread. Each resulting origin gets an event id from EventManager and is
 * copied, and the copy is queued for the database writer thread and the MQ sender thread. init
 * must run before picks arrive, since processPick uses the FeedPick created there. FeedPick guards
 * its list with a private lock object, while MQSender synchronizes on itself.
 */
package cn.org.ralrivel.rts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * AutoLocation处理程序
 */
@SuppressWarnings("rawtypes")
public class AutoLocationHandler implements MessageListener {
	static Logger logger = Logger.getLogger(AutoLocationHandler.class);
	/**
	 * AutoLocation对象
	 */
	private AutoLocation autoLocation;
	/**
	 * 用于进行事件的管理
	 */
	private EventManager eventManager;
	/**
	 * 自动定位的结果定位结果发送Topic
	 */
	private RtsOriginSender rtsOriginSender;
	/**
	 * 自动定位的结果写入自动定位数据库的Handler类
	 */
	private Location2Database location2Database = new Location2Database();
	/**
	 * 拾取结果过滤对象
	 */
	private PickFilter pickFilter = null;
	/**
	 * 拾取结果调用自动定位线程
	 */
	private FeedPick feedPick = null;
	/**
	 * 定位结果发到消息队列线程
	 */
	private MQSender mqSender = null;
	/**
	 * 对定位结果进行筛选
	 */
	private boolean testGoodOrigin = false;

	/**
	 * Single consumer loop. Picks are kept sorted by PickIdComparator, and a pick equal to one
	 * already queued replaces it.
	 */
	public class FeedPick implements Runnable {
		private LinkedList<RtsPick> pickList = new LinkedList<RtsPick>();
		private Object lock = new Object();
		public volatile boolean running = true;

		public void run() {
			while (running) {
				RtsPick pck = null;
				int nleft = 0;
				synchronized (lock) {
					if (pickList.size() != 0) {
						pck = pickList.pop();
						// nleft tells loopPick how many picks are still waiting after this one.
						nleft = pickList.size();
						if (pck == null && nleft != 0)
							continue;
					}
					// With an empty queue or a missing collaborator it waits up to 200 ms. A
					// notify from add wakes it sooner, and a missing setter is checked again on
					// the next pass.
					if (pck == null || autoLocation == null || eventManager == null || location2Database == null) {
						try {
							lock.wait(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				// loopPick runs outside the lock, so add can keep queueing while a location is
				// computed.
				List<RtsOrigin> orgList = autoLocation.loopPick(pck, nleft);
				if (orgList == null)
					continue;
				long now = autoLocation.getCurrentTime();
				for (RtsOrigin o : orgList) {
					if (testGoodOrigin) {
						if (!o.isGood(autoLocation.getStnList(), true)) {
							logger.info("Failed to isGood() test: " + o.id);
							continue;
						}
						logger.info("Pass to isGood() test: " + o.id);
					}
					try {
						eventManager.addOrigin(o, now);
					} catch (Exception ex) {
						logger.warn(ex.getMessage(), ex);
						o.eventId = eventManager.getNetCode() + "." + o.id;
					}
					// Both consumers get this copy. The three lists are new ArrayLists with the
					// same elements, and a null list throws, so that origin is skipped.
					RtsOrigin org1 = new RtsOrigin();
					try {
						BeanUtils.copyProperties(org1, o);
						org1.pcks = new ArrayList<RtsPick>(o.pcks);
						org1.arr = new ArrayList<RtsPhase>(o.arr);
						org1.associations = new ArrayList<RtsPick>(o.associations);
					} catch (Exception ex) {
						logger.warn(ex.getMessage(), ex);
						continue;
					}
					location2Database.add(org1);
					mqSender.add(org1);
				}
			}
		}

		@SuppressWarnings("unchecked")
		public void add(RtsPick pck) {
			// The filter applies only to picks whose online flag is 0; all others bypass it. Picks
			// are dropped while autoLocation is unset.
			if (pickFilter != null && pck.online == 0) {
				boolean bpass = pickFilter.filter(pck);
				if (bpass == false)
					return;
			}
			if (autoLocation == null)
				return;
			synchronized (lock) {
				// A negative result gives the insertion point -idx-1, which keeps the list sorted.
				// For example, -3 inserts at index 2.
				int idx = Collections.binarySearch(pickList, pck, new RtsPick.PickIdComparator());
				if (idx < 0) {
					pickList.add(-idx - 1, pck);
				} else {
					pickList.remove(idx);
					pickList.add(idx, pck);
				}
				lock.notify();
			}
		}

		public void stop() {
			running = false;
		}
	}

	/**
	 * FIFO queue of origins, each passed to rtsOriginSender. An origin whose send throws is logged
	 * and not retried.
	 */
	public class MQSender implements Runnable {
		private LinkedList<RtsOrigin> orgList = new LinkedList<RtsOrigin>();
		public volatile boolean running = true;

		public void run() {
			while (running) {
				RtsOrigin org1 = null;
				synchronized (this) {
					if (orgList.size() != 0) {
						org1 = orgList.pop();
					}
					if (org1 == null) {
						try {
							// Waits up to 2 s, or until add calls notify.
							this.wait(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				if (org1 != null) {
					try {
						send(org1);
						logger.info("Sent to MQ: " + org1.id);
					} catch (Exception ex) {
						logger.warn(ex.getMessage(), ex);
					}
				}
			}
		}

		public void add(RtsOrigin org) {
			synchronized (this) {
				orgList.addLast(org);
				this.notify();
			}
		}

		public void stop() {
			running = false;
		}
	}

	/**
	 * Starts three threads: FeedPick, Location2Database and MQSender, built by tf when it is
	 * given.
	 */
	public void init(ThreadFactory tf) {
		feedPick = new FeedPick();
		Thread thrFeedPick = (tf != null) ? tf.newThread(feedPick) : new Thread(feedPick);
		thrFeedPick.setName("FeedPick");
		thrFeedPick.start();
		logger.info("start FeedPick thread.");
		Thread thr = (tf != null) ? tf.newThread(location2Database) : new Thread(location2Database);
		thr.setName("Location2Database");
		thr.start();
		logger.info("start Location2Database thread.");
		mqSender = new MQSender();
		Thread thrMQSender = (tf != null) ? tf.newThread(mqSender) : new Thread(mqSender);
		thrMQSender.setName("MQSender");
		thrMQSender.start();
		logger.info("start MQSender thread.");
	}

	/**
	 * Calls stop on the three workers and the engine. The FeedPick and MQSender loops only see
	 * their flags after the current item or wait, which can take up to 200 ms or 2 s.
	 */
	public void shutdown() {
		feedPick.stop();
		autoLocation.shutdown();
		mqSender.stop();
		location2Database.stop();
	}

	/**
	 * 发送定位结果
	 */
	public void send(RtsOrigin org) {
		rtsOriginSender.send(org);
	}

	/**
	 * 发送定位结果的Event Id
	 */
	public void sendId(RtsOrigin org1) {
		rtsOriginSender.sendId(org1);
		logger.info("send Origin's event id: " + org1.eventId);
	}

	public void processPick(RtsPick pck) {
		feedPick.add(pck);
	}

	/**
	 * 消息监听方法，用于获得远程传来的拾取(Pick)结果(RtsPick对象)
	 */
	public void onMessage(Message message) {
		// Only BytesMessage bodies are handled; the whole body is read into one array before it is
		// deserialized.
		if (message instanceof BytesMessage) {
			BytesMessage tm = (BytesMessage) message;
			try {
				byte[] buf = new byte[(int) tm.getBodyLength()];
				tm.readBytes(buf);
				ByteArrayInputStream bai = new ByteArrayInputStream(buf);
				ObjectInputStream ois = new ObjectInputStream(bai) {
					// Each class named in the stream is checked by isPickMessageClass before it is
					// loaded. A rejected name throws InvalidClassException, which the catch below
					// logs.
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isPickMessageClass(desc.getName()))
							throw new InvalidClassException(desc.getName(), "unexpected class in pick message");
						return super.resolveClass(desc);
					}
				};
				// read an object from the ObjectInputStream
				RtsPick pck = (RtsPick) ois.readObject();
				ois.close();
				bai.close();
				if (pck != null) {
					processPick(pck);
				}
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Strips any array brackets, accepts a single remaining letter as a primitive element type,
	 * and unwraps "L...;". For example, "[[Ljava.lang.String;" becomes "java.lang.String", which
	 * passes the prefix test.
	 */
	private static boolean isPickMessageClass(String name) {
		String n = name;
		while (n.startsWith("["))
			n = n.substring(1);
		if (n.length() == 1)
			return true;
		if (n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		return n.startsWith("cn.org.ralrivel.") || n.startsWith("java.lang.") || n.startsWith("java.util.")
				|| n.startsWith("java.math.");
	}

	public AutoLocation getAutoLocation() {
		return autoLocation;
	}

	public void setAutoLocation(AutoLocation autoLocation) {
		this.autoLocation = autoLocation;
	}

	public Location2Database getLocation2Database() {
		return location2Database;
	}

	public void setLocation2Database(Location2Database location2Database) {
		this.location2Database = location2Database;
		// Also links the writer back to this handler.
		this.location2Database.setAutoLocationHandler(this);
	}

	public void setRtsOriginSender(RtsOriginSender sender) {
		this.rtsOriginSender = sender;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	public void setPickFilter(PickFilter pickFilter) {
		this.pickFilter = pickFilter;
	}

	public boolean isTestGoodOrigin() {
		return testGoodOrigin;
	}

	public void setTestGoodOrigin(boolean testGoodOrigin) {
		this.testGoodOrigin = testGoodOrigin;
	}

}
