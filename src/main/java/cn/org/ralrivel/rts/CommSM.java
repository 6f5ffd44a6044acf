/*
 * Forwards strong-motion readings carried in pick messages to a TCP peer, one text line per
 * reading. main starts a JMS listener container from Spring XML, and onMessage passes byte
 * messages to processSM. processSM deserializes an RtsPick, takes its RtsSM and writes it with
 * send over the socket opened by connect. connect, send and close synchronize on the instance and
 * share that one socket, so connect must run before the first send.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class CommSM implements MessageListener{
	static Logger logger = Logger.getLogger(CommSM.class);

	/**
	 * Static, so the context that main builds stays referenced after main returns.
	 */
	static ApplicationContext ctx;
	
	private String host; 
	private int port; 
	
	/**
	 * Null until connect runs, so a send before connect fails.
	 */
	private Socket socket;

	
	public CommSM(){
	}
	
	public CommSM(String host,int port){
		this.host=host;
		this.port=port;
	}
	
	/**
	 * Replaces the field with a new socket; an earlier socket is not closed here.
	 */
	public synchronized void connect() throws IOException{
		socket=new Socket(host,port);
	}	
	
	public synchronized void send(String staCode,int sm,double vel, double acc, double dis, Date atime) throws IOException {
		// Builds one CRLF-terminated line of space-separated fields. %f prints six decimals, so
		// 1.11f becomes 1.110000. %tF and %tT print the date as yyyy-MM-dd and the time as
		// HH:mm:ss in the default time zone.
		String r=String.format("%s %d %f %f %f %tF %tT\r\n", staCode,sm, vel, acc, dis, atime, atime);
		
		// Uses the platform default charset; an IOException here leads to processSM's reconnect
		// path.
		socket.getOutputStream().write(r.getBytes());
	}

	public synchronized void close() throws IOException {
		socket.getOutputStream().close();
		socket.close();
	}	

	public void onMessage(Message message) {
		// Any message that is not a BytesMessage is ignored.
		if(message instanceof BytesMessage) {
			BytesMessage tm = (BytesMessage)message;
			processSM(tm);
		}
	}
	
	private void processSM(BytesMessage tm) {
		try {
			// Only destinations whose text contains "pick" are handled; others return before the
			// body is read.
			if (tm.getJMSDestination().toString().indexOf("pick") == -1)
				return;
			byte[] buf = new byte[(int) tm.getBodyLength()];
			tm.readBytes(buf);
			ByteArrayInputStream bai = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bai);
			// The filter must be set before readObject. It admits classes under cn.org.ralrivel
			// and its subpackages, and classes directly in java.lang, java.util and java.math;
			// "!*" rejects all others.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("cn.org.ralrivel.**;java.lang.*;java.util.*;java.math.*;!*"));
			RtsPick pck = (RtsPick) ois.readObject();
			ois.close();
			if (pck == null) {
				return;
			}
			logger.info(pck.id);
			RtsSM rtsSM=pck.rtsSM;
			if(rtsSM==null){
				return;
			}
			logger.info(rtsSM);
			try {
				// time_acc_max is treated as seconds and multiplied by 1000 for Date, so 1.5
				// becomes 1500 ms; the long cast drops any fraction below a millisecond.
				send(pck.getChannelLocator().getStationCode(), rtsSM.sm, rtsSM.vel_max, rtsSM.acc_max, rtsSM.dis_max,
						new java.util.Date((long)(rtsSM.time_acc_max*1e3)));
			} catch (IOException ioEx) {
				// On a failed write the old socket is closed and its error ignored. After 10 s the
				// code reconnects and resends once; a second failure falls to the outer catch,
				// where it is only logged.
				try {
					close();
				} catch (IOException ex) {
				}
				logger.warn(ioEx.getMessage(), ioEx);
				Thread.sleep(10000);
				connect();
				send(pck.getChannelLocator().getStationCode(), rtsSM.sm, rtsSM.vel_max, rtsSM.acc_max, rtsSM.dis_max,
						new java.util.Date((long)(rtsSM.time_acc_max*1e3))); // the reading that failed
			}
		} catch (Exception ex) {
			// Covers filter rejections, bad casts and failed reconnects; the message is dropped
			// after logging.
			logger.warn(ex.getMessage(), ex);
		}
	}	
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public static void main(String[] args) {
		Log4jConfig.loadForMain("CommSM.properties");
		
		// Retries every 30 s until CommSM.xml loads, then starts the smListenerContainer bean and
		// returns.
		while (true) {
			try {
				ctx = new FileSystemXmlApplicationContext("CommSM.xml");
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				logger.info("Could not connect JavaEE Container defined in CommSM.xml, Try again!");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			DefaultMessageListenerContainer container = (DefaultMessageListenerContainer) ctx.getBean("smListenerContainer");
			container.start();
			break;
		}	
	}
	
	/**
	 * Sends a fixed batch of twenty readings over one connection every 500 ms, with no end.
	 */
	public static void main0(String[] args) throws Exception{
		CommSM tcsm=new CommSM("10.11.8.9",5060);
		tcsm.connect();
		
		while(true){
			tcsm.send("11SSL",1, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11JYG",2, 2.11f,2.11f,2.11f,new Date());
			tcsm.send("11XZB",3, 3.11f,3.11f,3.11f,new Date());
			tcsm.send("11HSZ",4, 4.11f,4.11f,4.11f,new Date());
			tcsm.send("11BYG",5, 5.11f,5.11f,5.11f,new Date());
	
			tcsm.send("11TYC",2, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11TYG",3, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11SLP",4, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11YYG",4, 2.11f, 3.11f, 1.11f,new Date());
			tcsm.send("11FEZ",3, 3.11f, 3.21f, 3.11f,new Date());
			tcsm.send("11TTG",2, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11GTG",3, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11YHG",4, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11JST",4, 2.11f, 3.11f, 1.11f,new Date());
			tcsm.send("11NDG",5, 3.11f, 3.21f, 3.11f,new Date());
			tcsm.send("11LSG",4, 3.11f, 3.21f, 3.11f,new Date());
			tcsm.send("11SJG",6, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11SSP",3, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11STG",3, 1.11f,1.11f,1.11f,new Date());
			tcsm.send("11DGY",4, 2.11f, 3.11f, 1.11f,new Date());	
			Thread.sleep(500);
		}
	}
}
