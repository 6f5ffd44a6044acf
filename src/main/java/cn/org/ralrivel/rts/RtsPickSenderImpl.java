/*
 * Sends each RtsPick through a Spring JmsTemplate, which must be injected with setJmsTemplate
 * first, as a persistent BytesMessage holding the pick's Java-serialized form. The destination is
 * pickDestination, which is "rts.pick" unless reset with setPickDestination.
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

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class RtsPickSenderImpl implements RtsPickSender {
	private JmsTemplate jmsTemplate;
	private String pickDestination = "rts.pick";

	public void send(final RtsPick pick) {
		jmsTemplate.send(this.pickDestination, new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				BytesMessage bmsg = session.createBytesMessage();
				ByteArrayOutputStream bai = new ByteArrayOutputStream();
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(bai);
					oos.writeObject(pick);
					oos.close();
					bai.close();
				} catch (IOException e) {
					// The IOException is only printed. The message is still built and sent with
					// whatever bytes bai holds at that point.
					e.printStackTrace();
				}
				// Read after oos.close(), so the stream's buffered object data has already been
				// flushed into bai.
				bmsg.writeBytes(bai.toByteArray());
				bmsg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
				oos = null;
				bai = null;
				return bmsg;
			}
		});
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}

	public String getPickDestination() {
		return pickDestination;
	}

	public void setPickDestination(String topicName) {
		this.pickDestination = topicName;
	}
}
