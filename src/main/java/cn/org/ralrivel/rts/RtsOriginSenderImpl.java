/*
 * Publishes RtsOrigin objects to one JMS destination through a Spring JmsTemplate, which must be
 * set with setJmsTemplate before either send method runs. send writes the whole object with Java
 * serialization into a BytesMessage, while sendId sends only its eventId as a TextMessage. Both go
 * to locationDestination, which is "rts.location" unless changed, and both are marked persistent.
 */
package cn.org.ralrivel.rts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class RtsOriginSenderImpl implements RtsOriginSender {
	private JmsTemplate jmsTemplate;
	private String locationDestination = "rts.location";

	public RtsOriginSenderImpl() {
	}

	public void send(final RtsOrigin org) {
		jmsTemplate.send(this.locationDestination, new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				BytesMessage bmsg = session.createBytesMessage();
				ByteArrayOutputStream bai = new ByteArrayOutputStream();
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(bai);
					oos.writeObject(org);
					oos.close();
					bai.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed serialization aborts the send with an IllegalStateException naming
					// org.id, so no empty or partial message goes out.
					throw new IllegalStateException("origin " + org.id + " not serialized, not sent", e);
				}
				// Bytes are taken only after oos.close(), which flushes the object stream's
				// buffered output into bai.
				bmsg.writeBytes(bai.toByteArray());
				bmsg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
				return bmsg;
			}
		});
	}

	public void sendId(final RtsOrigin org) {
		jmsTemplate.send(this.locationDestination, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				// Goes to the same destination as send, so consumers there receive both
				// BytesMessage and TextMessage bodies.
				TextMessage tm = session.createTextMessage(org.eventId);
				tm.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
				return tm;
			}
		});
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}

	public String getLocationDestination() {
		return locationDestination;
	}

	public void setLocationDestination(String topicName) {
		this.locationDestination = topicName;
	}
}
