/*
 * Receives serialized RtsOrigin objects over JMS, keeps those that pass the quality and region
 * checks, turns each into an EVENT and holds it in new_events until a timer publishes it.
 * onMessage filters each origin through feed, builds the EVENT with newEvent, and replaces any
 * queued event with the same eventId, so the latest solution is the one sent. init starts
 * AutoCalTask, which runs every minute. It sends a queued event once its origin time is more than
 * five minutes old and records it in old_events. It drops events older than three hours from both
 * lists.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.rts.RtsOrigin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * 接收RTSOrigin事件，处理后输出GMEvent
 */
public class GMEventHandler implements MessageListener {
    static Logger logger = Logger.getLogger(GMEventHandler.class);
    static FileSystemXmlApplicationContext ctx;

    /**
     * Accepted origins are keyed by RtsOrigin id; a later origin with the same id replaces the
     * earlier entry.
     */
    private ConcurrentHashMap<String, RtsOrigin> origins = new ConcurrentHashMap<String, RtsOrigin>();
    private String destination = "rts.GMEvent";
    private JmsTemplate jmsTemplate;

    /**
     * Guarded by EventLock in onMessage and AutoCalTask, since the JMS listener and the timer
     * thread both change it.
     */
    public Vector<EVENT> new_events = new Vector<EVENT>();//最新事件
    public Vector<EVENT> old_events = new Vector<EVENT>();//历史事件
    public static Object EventLock = new Object();

    private Timer timer;
    /**
     * Defaults to 0, which lets any origin with a non-negative mB_nst through.
     */
    private int min_mBnst;//最小有效台站数阈值
    private double lat_min = -90.0, lat_max = 90.0;
    private double lon_min = -180, lon_max = 180;
    private String authorId = "";

    public void init() {
        timer = new Timer();
        // Delay 0 runs the first check at once. With a one-minute period, an event is sent up to a
        // minute after it passes the five-minute mark. Until init runs, nothing is sent and
        // new_events only grows.
        timer.scheduleAtFixedRate(new AutoCalTask(), 0, 1000*60);// 定时器执行时间间隔设置为1分钟
        logger.info("Start auto calculation task: send EVENT after origin time delay 5 min.");
    }

    public void onMessage(Message message) {
        if (!(message instanceof BytesMessage))
            return;
        BytesMessage tm = (BytesMessage) message;
        try {
            byte[] buf = new byte[(int) tm.getBodyLength()];
            tm.readBytes(buf);
            Object o = readBody(buf);
            if (!(o instanceof RtsOrigin)) {
                return;
            }

            RtsOrigin	org=(RtsOrigin)o;
            if(!feed(org))return;

            if (org.getId()!=null) {
                origins.put(org.getId(), org);
                logger.info("Receiving RTSOrigin:" + org.toString());

                EVENT event=newEvent(org);
                synchronized (EventLock){
                    // indexOf relies on EVENT.equals, which compares only eventId. A match is
                    // replaced at the same index, so a revised origin overwrites the queued one
                    // instead of adding a second entry.
                    int in=new_events.indexOf(event);
                    if(in>=0){
                        new_events.remove(in);
                        new_events.insertElementAt(event,in);
                    }else{
                        new_events.add(event);
                    }
                }
            } else {
                logger.warn("RtsOrigin is is null: "+org);
            }
        } catch (Exception ex) {
            // Failures here are logged and the message is dropped. These include a rejected class
            // in the body and an eventId too short for the substring in newEvent.
            logger.warn(ex.getMessage(), ex);
        }
    }

    private static Object readBody(byte[] buf) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Strips the array brackets and the L...; wrapper, so "[Ljava.lang.String;"
                // becomes "java.lang.String". "[I" becomes "I", which the next line treats as a
                // primitive array.
                String type = name.replaceAll("^\\[+(L(.*);)?", "$2");
                boolean primitiveArray = name.startsWith("[") && type.length() == 1;
                // Only primitive arrays and classes under the listed package prefixes are
                // resolved. Any other name throws InvalidClassException before the class is
                // loaded, which aborts readObject.
                if (!primitiveArray && !type.startsWith("cn.org.ralrivel.") && !type.startsWith("java.lang.")
                        && !type.startsWith("java.util.") && !type.startsWith("java.math.")
                        && !type.startsWith("java.sql.")) {
                    throw new InvalidClassException(name, "class not accepted in message body");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy classes are not accepted in message body");
            }
        };
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    private boolean feed(RtsOrigin org)
    {
        if(org == null)return false;

        { //	检查残差是否允许
            double rms = org.rms_res;
            // Accepts a residual rms from 0 to 3.5 inclusive.
            if (rms < 0 || rms > 3.5) return false;
        }
        { //	检查震级是否允许
            double mag = org.m_med;
            if (mag < 0.0 || mag > Double.MAX_VALUE) return false;
        }
        {//检查纬度
            double lat = org.lat;
            // Bounds are inclusive and come from the setters; the defaults cover the whole globe.
            if (lat < lat_min || lat > lat_max) return false;
        }
        {//检查经度
            double lon = org.lon;
            if (lon < lon_min || lon > lon_max) return false;
        }
        {//检查最小有效台站数
            int nst = org.mB_nst;
            if (nst < min_mBnst) return false;
        }
        return true;
    }

    private EVENT newEvent(RtsOrigin org)
    {
        EVENT	event=new EVENT();
        int	indexOfDot=org.eventId.indexOf(".");
        // The id is the ten characters after the first dot of the origin's event id, e.g.
        // "XX.202612171309.0001" gives "2026121713". With no dot, the first ten characters are taken.
        event.eventId=org.eventId.substring(indexOfDot+1,indexOfDot+1+10);
        // Dividing the Date milliseconds by 1000.0 gives fractional seconds, the unit AutoCalTask
        // compares against.
        event.origin_time=org.originTime.getTime()/1000.0;
        event.lat=org.lat;
        event.lon=org.lon;
        event.depth=org.depth;
        event.mag=org.m_med;
        event.location=org.getLocation();
        event.authorId=authorId;

        return event;
    }

    /**
     * Only the JMS publish runs on a separate thread. The add to old_events happens at once on the
     * caller's thread, which from AutoCalTask is while holding EventLock.
     */
    public void send(EVENT event) {
    	sendJMS(event);
    	old_events.add(event);
    }

    private void sendJMS(final EVENT event){
        if (event == null) {
            return;
        }

        logger.info("Sending EVENT:"+event.toString());

        // A new thread is started per event, so the timer, which calls send while holding
        // EventLock, does not wait on the broker.
        Thread evtThread = new Thread() {
            public void run() {
                jmsTemplate.send(destination, new MessageCreator() {
                    public Message createMessage(Session session) throws JMSException {
                        BytesMessage bmsg = session.createBytesMessage();
                        ByteArrayOutputStream bai = new ByteArrayOutputStream();
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(bai);
                            oos.writeObject(event);
                            oos.close();
                            bai.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bmsg.writeBytes(bai.toByteArray());
                        bmsg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
                        return bmsg;
                    }
                });
            }
        };
        evtThread.start();
    }

    public int getMin_mBnst() {
        return min_mBnst;
    }

    public void setMin_mBnst(int minMBnst) {
        min_mBnst = minMBnst;
    }

    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public double getLat_min() {
		return lat_min;
	}

	public double getLat_max() {
		return lat_max;
	}

	public double getLon_min() {
		return lon_min;
	}

	public double getLon_max() {
		return lon_max;
	}

	public void setLat_min(double latMin) {
		lat_min = latMin;
	}

	public void setLat_max(double latMax) {
		lat_max = latMax;
	}

	public void setLon_min(double lonMin) {
		lon_min = lonMin;
	}

	public void setLon_max(double lonMax) {
		lon_max = lonMax;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	private class AutoCalTask extends TimerTask {
    	@Override
    	public void run() {
    		// Integer division truncates to whole seconds before widening to double, so 12345999
    		// ms gives 12345.0.
    		double now = System.currentTimeMillis()/1000;
    		List<EVENT> delList = new LinkedList<EVENT>();
    		{//function to process a new event
    			synchronized (EventLock){
                    for (EVENT evt : new_events) {
        	    		// With origin_time 1000 and now 1400, the age is 400 s, which lies between
        	    		// 300 and 10800, so the event is sent and dequeued. An age of 11000 drops
        	    		// it unsent. An age of exactly 300 or 10800 matches neither branch and
        	    		// waits for the next tick.
        	    		if (now-evt.origin_time > 60*5 && now-evt.origin_time < 60*60*3) {
        	    			send(evt);
        	    			delList.add(evt);
        	    		} else if (now-evt.origin_time > 60*60*3) {
        	    			delList.add(evt);
        	    		}
                    }
        	    	// Removal happens after the loop so new_events is not changed while it is
        	    	// being iterated; removeAll matches by eventId through equals.
        	    	new_events.removeAll(delList);
    			}
    		}
    		delList.clear();
    		{//function to archive an old event
	    		for (EVENT evt : old_events) {
    	    		// Sent events are kept until they are three hours old and then discarded.
    	    		if (now-evt.origin_time > 60*60*3) {
    	    			delList.add(evt);
    	    		}
	    		}
	    		old_events.removeAll(delList);
    		}
    	}
    }
}
