/*
 * Replays picks from a text file onto a JMS destination, one serialized RtsPick per persistent
 * bytes message. readAndSend reads picks with RtsPickUtils.readPick until it returns null and
 * skips those whose onset lies outside the optional begin and end times. When adjustTimeStamp is
 * set, it shifts each pick's timestamp so the first sent pick carries the start time, then waits
 * until the wall clock reaches each shifted timestamp, keeping the file's original spacing. main
 * builds the sender from PickSender.xml, runs one pass and exits.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.util.Log4jConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class PickSenderFromFile {
	static Logger logger = Logger.getLogger(PickSenderFromFile.class);
	private String fileName = "pick.log";
	private String allowBeginTime = null;
	private String allowEndTime = null;
	private JmsTemplate jmsTemplate;
	private String destinationName = "rts.pick";

	private boolean adjustTimeStamp = false;
	
	public void readAndSend() throws IOException {
		boolean ats = adjustTimeStamp;
		double timeStamp = System.currentTimeMillis()/1000.;
		double diff = 0;
		
		// Bounds use this pattern in the JVM's default time zone and become epoch milliseconds to
		// compare with pick onsets. An unparsable bound is logged and left unset, so that side
		// stays open.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Long beg=null;
		Long end=null;
		if(allowBeginTime != null)
			try {
				beg = sdf1.parse(allowBeginTime).getTime();
			} catch (ParseException e) {
				beg = null;
				logger.warn(e.getMessage(),e);
			}
		if(allowEndTime != null)
			try {
				end = sdf1.parse(allowEndTime).getTime();
			} catch (ParseException e) {
				end = null;
				logger.warn(e.getMessage(),e);
			}
		
		logger.info("Send pick from " + new File(fileName));
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		RtsPick pck = null;
		while ((pck = RtsPickUtils.readPick(in)) != null) {
			
			// Both bounds are inclusive: a pick is dropped only when its onset is strictly before
			// beg or strictly after end.
			if((beg != null && pck.on < beg) 
					|| (end != null && end < pck.on))
				continue;
			
			// ats is a one-shot copy of adjustTimeStamp, so diff is fixed by the first pick that
			// passes the time filter.
			if(ats) {
				ats = false;
				diff = timeStamp - pck.timestamp;
			}
			
			if(adjustTimeStamp) {
				pck.timestamp += diff;
				// The clock side is whole seconds from integer division. With a start time of
				// 1000.0 and a first timestamp of 200.0, diff is 800, so a pick stamped 205.5
				// becomes 1005.5 and waits until the clock second reaches 1006.
				while(pck.timestamp > System.currentTimeMillis()/1000) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}
			
			sendPick(pck);
		}		
		logger.info("Finished sending picks.");
	}

	private void sendPick(final RtsPick pick) {
		jmsTemplate.send(destinationName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				BytesMessage bmsg = session.createBytesMessage();
				ByteArrayOutputStream bai = new ByteArrayOutputStream();
				try {
					ObjectOutputStream oos = new ObjectOutputStream(bai);
					oos.writeObject(pick);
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
	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}	

	public boolean isAdjustTimeStamp() {
		return adjustTimeStamp;
	}

	public void setAdjustTimeStamp(boolean adjustTimeStamp) {
		this.adjustTimeStamp = adjustTimeStamp;
	}
	
	public String getAllowBeginTime() {
		return allowBeginTime;
	}

	public void setAllowBeginTime(String allowBeginTime) {
		this.allowBeginTime = allowBeginTime;
	}

	public String getAllowEndTime() {
		return allowEndTime;
	}

	public void setAllowEndTime(String allowEndTime) {
		this.allowEndTime = allowEndTime;
	}

	public static void main(String[] args) throws Exception {
		Log4jConfig.loadForMain("PickSender.properties");
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(
				new String[] {"PickSender.xml"});
		
		PickSenderFromFile sender = (PickSenderFromFile) ctx.getBean("pickSender");
		sender.readAndSend();
		
		ctx.close();
		System.exit(0);
	}
}
