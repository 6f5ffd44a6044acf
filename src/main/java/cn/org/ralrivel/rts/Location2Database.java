/*
 * Starts the location-to-database service. It loads logging settings, prints the version and
 * builds the Spring context from Location2Database.xml, retrying every 30 seconds until
 * construction succeeds. It then runs the location2Database bean on a new thread and starts the
 * JMS listener container.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.util.Log4jConfig;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;


public class Location2Database extends Location2DatabaseBase {
    static Logger logger = Logger.getLogger(Location2Database.class);
    public final static String version = "JOPENS-6.0/Location2Database";
    static FileSystemXmlApplicationContext ctx;
    
    public static void main(String[] args) {
        Log4jConfig.loadForMain("Location2Database.properties");
        System.out.println("Version: "+version);
        logger.info("Start ...");
        // Retries without limit; an interrupted sleep is ignored, so the loop still tries again.
        while(true){
            try {
                ctx = new FileSystemXmlApplicationContext(new String[]{"Location2Database.xml"});
            } catch(Exception e) {
                logger.warn(e.getMessage(), e);
                logger.info("Could not connect JavaEE Container defined in DB.xml, Try again!");
                try{
                    Thread.sleep(30*1000);
                }catch(InterruptedException e1){}
                continue;
            } 
            break;            
        }
        // ctx is non-null here because the loop breaks only after the context is built.
        Location2Database location2Database = (Location2Database)ctx.getBean("location2Database");
        Thread thr = new Thread(location2Database);
        thr.start();
        //start consume
        DefaultMessageListenerContainer container = (DefaultMessageListenerContainer)ctx.getBean("locationListenerContainer");
        // Consumption starts only after the worker thread has been started.
        container.start();
    }
}
