/*
 * Starts the amplitude processor as a standalone program. main sets up logging, builds a Spring
 * context from AmplitudeProcessor.xml and DB.xml, fetches the amplitudeProcessorClass bean, and
 * calls start on it, which starts the JMS listener container. The static ctx is shared, so start
 * works only after main has built it.
 */
package cn.org.ralrivel.rts.amplitude;

import cn.org.ralrivel.util.Log4jConfig;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class AmplitudeProcessorClass {
	
	static Logger logger = Logger.getLogger(AmplitudeProcessorClass.class);

	public static final String version = "JOPENS-6.0/AmplitudeProcessor";
	
	static ApplicationContext ctx;
	
	public void start(){
		DefaultMessageListenerContainer container = (DefaultMessageListenerContainer) ctx.getBean("amplitudeListenerContainer");
		container.start();
	}
	
	public static void main(String[] args) {
		Log4jConfig.loadForMain("AmplitudeProcessorrClass.properties");
		System.out.println("AmplitudeProcessor Version: "+version);
		logger.info("AmplitudeProcessor Version: "+version);
		logger.info("Start ...");
		// Creating the context is retried every 30 s until it succeeds; if the sleep is
		// interrupted, the retry simply comes sooner.
		while(true){
			try {
				ctx = new FileSystemXmlApplicationContext(
						new String[]{"AmplitudeProcessor.xml","DB.xml"});
				break;
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
				try {
					Thread.sleep(30*1000);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		AmplitudeProcessorClass apc = (AmplitudeProcessorClass)ctx.getBean("amplitudeProcessorClass");
		apc.start();
	}	
}
