/*
 * Receives serialized objects over JMS, hands catalog references to an AmplitudeProcessor, and
 * publishes notifiers to the amplitude destination. onMessage reads the whole BytesMessage body
 * and deserializes one object through a package filter. process then routes it by type: origins
 * become catalog references, catalog references pass straight through, and other types are
 * dropped. The JmsTemplate and AmplitudeProcessor are set through setters and must be in place
 * before messages are sent or received.
 */
package cn.org.ralrivel.rts.amplitude;

import cn.org.ralrivel.jopens.message.AmplitudeReference;
import cn.org.ralrivel.jopens.message.CatalogReference;
import cn.org.ralrivel.jopens.message.NetworkMagnitudeReference;
import cn.org.ralrivel.jopens.message.Notifier;
import cn.org.ralrivel.rts.RtsOrigin;
import cn.org.ralrivel.rts.RtsPick;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class AmplitudeHandler implements MessageListener{
	static Logger logger = Logger.getLogger(AmplitudeHandler.class);
	
	private JmsTemplate jmsTemplate;
	private String locationDestination = "rts.location";	
	String eventDestination = "rts.event";	
	String pickDestination = "rts.pick";
	/**
	 * Destination that both send methods publish to.
	 */
	private String amplitudeDestination = "rts.amplitude";
	private AmplitudeProcessor amplitudeProcessor;

	
	/**
	 * Java-serializes the notifier built from op and ar into a byte array and sends it as a
	 * persistent BytesMessage; the MessageCreator runs inside jmsTemplate.send, which supplies the
	 * session.
	 */
	public void sendStationAmplitude(final int op, final AmplitudeReference ar){
		jmsTemplate.send(amplitudeDestination, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				BytesMessage bmsg = session.createBytesMessage();
				ByteArrayOutputStream bai = new ByteArrayOutputStream();
				try {
					ObjectOutputStream oos = new ObjectOutputStream(bai);
					oos.writeObject(Notifier.buildNotifier(op,ar));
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

	/**
	 * Uses the same encoding and destination as sendStationAmplitude, but the notifier wraps a
	 * catalog reference.
	 */
	public void sendCatalogReference(final int op, final CatalogReference cr){
		jmsTemplate.send(amplitudeDestination, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				BytesMessage bmsg = session.createBytesMessage();
				ByteArrayOutputStream bai = new ByteArrayOutputStream();
				try {
					ObjectOutputStream oos = new ObjectOutputStream(bai);
					oos.writeObject(Notifier.buildNotifier(op,cr));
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

	@Override
	public void onMessage(Message message) {
		if ( !(message instanceof BytesMessage) )
			return;
		BytesMessage tm = (BytesMessage) message;
		try {
			byte buf[] = new byte[(int)tm.getBodyLength()];
			tm.readBytes(buf);
			ByteArrayInputStream bai = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bai);
			// The filter admits classes under cn.org.ralrivel and in java.lang, java.util and
			// java.math and rejects all others, so readObject throws for any other class and that
			// exception is logged below.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("cn.org.ralrivel.**;java.lang.*;java.util.*;java.math.*;!*"));
			Object o = ois.readObject();
			ois.close();
			process(o);
		} catch (Exception ex) {
			logger.warn(ex.getMessage(),ex);
		}
	}
	
	/**
	 * Dispatches on the runtime type; NetworkMagnitudeReference and unknown types fall through
	 * with no action.
	 */
	private void process(Object obj){
		if(obj instanceof RtsPick){
			RtsPick pck = (RtsPick)obj;
			processPick(pck);
		}else if(obj instanceof RtsOrigin){
			// The stored origin's catalog has the event id as its own id.
			CatalogReference cataRef = new CatalogReference();
			cataRef.eventId = cataRef.catalogId = ((RtsOrigin) obj).eventId;
			amplitudeProcessor.feed(cataRef);
		}else if(obj instanceof CatalogReference ){
			CatalogReference cataRef = (CatalogReference) obj;
			amplitudeProcessor.feed(cataRef);
		}else if(obj instanceof NetworkMagnitudeReference ){
		}else{
		}
	}
	
	/**
	 * Called for every received RtsPick; its body is empty, so picks cause no work.
	 */
	public void processPick(RtsPick pck){
	}
	
	public void setJmsTemplate(JmsTemplate jmsTemplate){
		this.jmsTemplate = jmsTemplate;
	}

	public String getLocationDestination() {
		return locationDestination;
	}

	public void setLocationDestination(String locationDestination) {
		this.locationDestination = locationDestination;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}	

	public void setAmplitudeProcessor(AmplitudeProcessor amplitudeProcessor) {
		this.amplitudeProcessor = amplitudeProcessor;
	}
}
