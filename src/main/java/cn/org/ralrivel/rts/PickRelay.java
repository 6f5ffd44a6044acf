/*
 * Relays picks between JMS destinations. A Spring listener container, built from PickRelay.xml in
 * main, calls onMessage for each message. onMessage deserializes an RtsPick from a bytes message
 * body and republishes it through the injected JmsTemplate to targetDestinationName as a
 * persistent bytes message. Deserialization resolves only classes whose names pass
 * isAcceptedClass. Non-bytes messages are ignored, and any exception while decoding or sending is
 * logged as a warning rather than thrown back to the container.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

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
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class PickRelay implements MessageListener{

	static Logger logger = Logger.getLogger(PickRelay.class);
	private JmsTemplate targetTemplate;
	private String targetDestinationName = "rts.pick";

	public PickRelay() {
	}

	public void setTargetDestinationName(String targetDestinationName) {
		this.targetDestinationName = targetDestinationName;
	}

	@Override
	public void onMessage(Message message) {
		if (message instanceof BytesMessage) {
			BytesMessage tm = (BytesMessage) message;
			try {
				byte[] buf = new byte[(int)tm.getBodyLength()];
				tm.readBytes(buf);
				ByteArrayInputStream bai = new ByteArrayInputStream(buf);
				// Each class descriptor in the stream is checked, so a rejected class anywhere in
				// the object graph aborts readObject with InvalidClassException.
				ObjectInputStream ois  = new ObjectInputStream(bai) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if(!isAcceptedClass(desc.getName()))
							throw new InvalidClassException(desc.getName(), "Unexpected class in pick message");
						return super.resolveClass(desc);
					}
				};
				RtsPick pck = (RtsPick) ois.readObject();
				if(pck != null) {
					logger.info("Got pick " + pck.id);
					sendPick(pck);
					logger.info("Sent pick " + pck.id);
				}

			} catch (Exception ex) {
				logger.warn(ex.getMessage(),ex);
			}
		}	
	}
	
	
	/**
	 * Array descriptors are unwrapped first. Leading '[' marks are stripped, a single remaining
	 * letter is a primitive array and passes, and an 'L...;' element type is reduced to its class
	 * name, so "[[Ljava.lang.String;" is checked as "java.lang.String". Plain names and array
	 * element names then pass only under the listed package prefixes.
	 */
	private static boolean isAcceptedClass(String name) {
		String n = name;
		boolean array = false;
		while(n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if(array) {
			if(n.length() == 1)
				return true;
			if(n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("cn.org.ralrivel.")
				|| n.startsWith("java.lang.")
				|| n.startsWith("java.util.")
				|| n.startsWith("java.math.");
	}
	
	/**
	 * Uses the same Java serialization encoding that onMessage reads, and marks the message
	 * persistent.
	 */
	private void sendPick(final RtsPick pick){
		targetTemplate.send(targetDestinationName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {  
		        BytesMessage bmsg = session.createBytesMessage();
		        ByteArrayOutputStream bai = new ByteArrayOutputStream();
		        try {
					ObjectOutputStream oos  = new ObjectOutputStream(bai);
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

	public JmsTemplate getTargetTemplate() {
		return targetTemplate;
	}

	public void setTargetTemplate(JmsTemplate jmsTemplate) {
		this.targetTemplate = jmsTemplate;
	}
	
	public static void main(String[] args) throws Exception {
		Log4jConfig.loadForMain("PickRelay.properties");
		final FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(
				new String[] {"PickRelay.xml"});
		final DefaultMessageListenerContainer container = 
			(DefaultMessageListenerContainer) 
				ctx.getBean("listenerContainer");
		container.start();
		
		// On JVM shutdown, stops the listener container before closing the Spring context it came
		// from.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				container.stop();
				ctx.close();
			}
		});
	}
}
