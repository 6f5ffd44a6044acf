/*
 * Starts event processing: main loads log4j, builds a Spring context from EventProcessor.xml and
 * DB.xml, retrying every 30 seconds until it succeeds, then starts the eventProcessorClass bean,
 * whose start looks up the JMS listener container in the shared static context.
 */
package cn.org.ralrivel.rts.eventprocess;

import cn.org.ralrivel.util.Log4jConfig;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class EventProcessorClass {

	static Logger logger = Logger.getLogger(EventProcessorClass.class);
    public static final String	version	= "JOPENS-6.0/EventProcessor";
	static ApplicationContext ctx;
	
	private EventPersistence eventPersistence;
	
	public void start()
	{
		// ctx is set only by main, so start must follow it.
		DefaultMessageListenerContainer container = (DefaultMessageListenerContainer)ctx.getBean("eventListenerContainer");
		container.start();
	}
	
	public EventPersistence getEventProcessor() {
		return eventPersistence;
	}

	public void setEventProcessor(EventPersistence eventPersistence) {
		this.eventPersistence = eventPersistence;
	}

	public static void main(String[] args) 
	{
		// init the log4j first
		Log4jConfig.loadForMain("EventProcessorClass.properties");

		System.out.println("EventProcessor Version: " + version);
		logger.info("EventProcessor Version: " + version );
		logger.info("Start ...");

		// Any construction exception is logged and retried; the loop ends only on success.
		while(true){
			try{
				ctx = new FileSystemXmlApplicationContext(new String [] {"EventProcessor.xml","DB.xml"});
				break;
		
			}catch(Exception e){
				logger.warn(e.getMessage(), e);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
				}
			}
		}

		EventProcessorClass epc = (EventProcessorClass)ctx.getBean("eventProcessorClass");
		
		epc.start();
	}
}
