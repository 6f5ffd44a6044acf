/*
 * Publishes to and listens on one JMS destination, "rts.alarm" by default, through a Spring
 * JmsTemplate. init takes the template's connection factory, opens its own connection and session,
 * subscribes this object to a topic of that name and starts delivery, so setJmsTemplate must come
 * first. send posts the text "Alarm/" plus its argument, and onMessage only logs the text it
 * receives. main is a small manual run that sends "Start" once.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.util.Log4jConfig;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class AlarmTopicHandler implements MessageListener {
	static Logger logger = Logger.getLogger(AlarmTopicHandler.class);
	private JmsTemplate jmsTemplate;
	private String destinationName = "rts.alarm";
	Connection conn;
	Session session;

	public AlarmTopicHandler() {
	}

	/**
	 * A JMSException is only logged, so conn or session can stay null; destroy checks both before
	 * closing them.
	 */
	public void init() {
		try {
			ConnectionFactory cf = jmsTemplate.getConnectionFactory();
			conn = cf.createConnection();
			// Non-transacted, auto-acknowledge session: each message is acknowledged once
			// onMessage returns.
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer mc = session.createConsumer(session.createTopic(destinationName));
			mc.setMessageListener(this);
			conn.start();
		} catch (JMSException ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	public void destroy() {
		try {
			if (conn != null)
				conn.close();
			if (session != null)
				session.close();
		} catch (JMSException ex1) {
		}
	}

	/**
	 * The JmsTemplate resolves destinationName itself. Whether the message goes to a topic or a
	 * queue depends on the template's pub-sub setting, not on the consumer created in init.
	 */
	public void send(final String startOrStop) {
		jmsTemplate.send(destinationName, new MessageCreator() {

			public Message createMessage(Session session) throws JMSException {
				return session.createTextMessage("Alarm/" + startOrStop);
			}
		});
	}

	public void onMessage(Message message) {
		// Messages that are not text are ignored without logging.
		if (message instanceof TextMessage) {
			TextMessage tm = (TextMessage) message;
			try {
				String msg = tm.getText();
				logger.info("Got msg: " + msg);
			} catch (JMSException ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String topicName) {
		this.destinationName = topicName;
	}

	/**
	 * Loads the "jmsTemplate" bean from message.xml and sends from a separate thread. It then
	 * sleeps one second so the send and any echoed message can be logged before the context closes
	 * and the JVM exits.
	 */
	public static void main(String[] args) {
		Log4jConfig.loadForMain("log4j.properties");
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("message.xml");
		final AlarmTopicHandler ath = new AlarmTopicHandler();
		ath.setJmsTemplate((JmsTemplate) ctx.getBean("jmsTemplate"));
		System.out.println("init");
		ath.init();
		System.out.println("sending");
		for (int i = 0; i < 1; i++) {
			Thread mqThread = new Thread() {
				public void run() {
					final String startOrStop = "Start";
					ath.send(startOrStop);
					System.out.println("sent");
				}
			};
			mqThread.start();
		}
		try {
			Thread.sleep(1000); // sleep for 1 second
		} catch (Exception ex) {
		}
		ctx.close();
		System.exit(0);
	}
}
