/*
 * Checks that an AlarmTopicHandler, wired to the JMS template of message.xml, receives back an
 * alarm it sent itself, by waiting for its own log line.
 */
package cn.org.ralrivel.rts;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;

public class AlarmTopicHandlerTest {

	@Test
	public void alarmSentOnTheTopicComesBack() throws Exception {
		System.setProperty("broker.url", "vm://alarm?broker.persistent=false&broker.useJmx=false");
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("message.xml");
		LogCapture log = new LogCapture(AlarmTopicHandler.class);
		AlarmTopicHandler ath = new AlarmTopicHandler();
		try {
			ath.setJmsTemplate((JmsTemplate) ctx.getBean("jmsTemplate"));
			ath.init();
			ath.send("Start");
			assertTrue(log.messages.toString(), log.waitFor("Got msg: Alarm/Start"));
		} finally {
			log.close();
			ath.destroy();
			ctx.close();
		}
	}
}
