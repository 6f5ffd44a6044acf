/*
 * Listens for serialized EVENT messages and runs GM.gmew for each one, optionally followed by an
 * external shell script. init must run before any message arrives. It allocates the station array
 * in the shared GMEvent, loads the model and the network file, and prepares GM's buffers. Each
 * received event's fields are copied into that one reused GMEvent, so station data and anything
 * not copied persist across messages. main starts two message listener containers from the Spring
 * context. main0 instead runs one computation on the fixed event from fillEvent.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class GMMain implements MessageListener {
    static Logger logger = Logger.getLogger(GMMain.class);
    static FileSystemXmlApplicationContext ctx;

    private GMParams gmParams;
    /**
     * Shared across all messages. onMessage copies into it rather than passing on the received
     * EVENT, which has no station array.
     */
    private GMEvent pEvt = new GMEvent();
    private String shakemapProg=null;

    public void init() throws IOException {
        // maxSta fixes the station capacity, and each of the maxSta slots gets its own GM.STA
        // object.
        pEvt.Sta = new GM.STA[gmParams.maxSta];
        for (int i = 0; i < gmParams.maxSta; i++) {
            pEvt.Sta[i] = new GM.STA();
        }

        GM.ttls.loadModel(gmParams.modelFile);
        GMSiteMgr.loadSites(new File(gmParams.networkFile));
        GM.initBufs(gmParams);
    }

    public void setGmParams(GMParams gmParams) {
        this.gmParams = gmParams;
    }

    public String getShakemapProg() {
        return shakemapProg;
    }

    public void setShakemapProg(String shakemapProg) {
        this.shakemapProg = shakemapProg;
    }

    public void onMessage(Message message) {
        if (!(message instanceof BytesMessage))
            return;
        BytesMessage tm = (BytesMessage) message;
        try {
            byte[] buf = new byte[(int) tm.getBodyLength()];
            tm.readBytes(buf);
            Object o = readBody(buf);
            // Non-EVENT bodies are ignored without logging; a GMEvent passes this check because it
            // extends EVENT.
            if (!(o instanceof EVENT)) {
                return;
            }

            EVENT evt = (EVENT) o;
            pEvt.authorId = evt.authorId;
            pEvt.eventId = evt.eventId;
            pEvt.origin_time = evt.origin_time;
            pEvt.lat = evt.lat;
            pEvt.lon = evt.lon;     /* epicentral latitude and longitude */
            pEvt.depth = evt.depth;
            pEvt.mag = evt.mag;          /* magnitude */
            pEvt.location = evt.location;
            logger.info("Receive EVENT: "+evt);

            // Runs on the listener thread, and the script runs only after it returns, so one event
            // is fully processed before onMessage returns.
            GM.gmew(pEvt, gmParams);

            if(shakemapProg!=null){
                runShakemapProg();
            }
        } catch (Exception ex) {
            // Any failure in deserializing, computing or running the script is logged, and that
            // message is dropped.
            logger.warn(ex.getMessage(), ex);
        }
    }

    private static Object readBody(byte[] buf) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Same class filter as in GMEventHandler.readBody.
                // "[Lcn.org.ralrivel.rts.gm.EVENT;" reduces to "cn.org.ralrivel.rts.gm.EVENT" and
                // is accepted, while proxy classes are always refused.
                String type = name.replaceAll("^\\[+(L(.*);)?", "$2");
                boolean primitiveArray = name.startsWith("[") && type.length() == 1;
                if (!primitiveArray && !type.startsWith("cn.org.ralrivel.") && !type.startsWith("java.lang.")
                        && !type.startsWith("java.util.") && !type.startsWith("java.math.")
                        && !type.startsWith("java.sql.")) {
                    throw new InvalidClassException(name, "class not accepted in message body");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy classes are not accepted in message body");
            }
        };
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * Runs the script through /bin/sh with "-event" and the event id; its output is discarded. It
     * blocks until the script exits, so the next message waits.
     */
    private void runShakemapProg() throws Exception{
        logger.info("Running shakemap cmd.");
        long now=System.currentTimeMillis();
        Process shell = new ProcessBuilder("/bin/sh",shakemapProg,"-event",pEvt.eventId).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        shell.waitFor();
        // Elapsed time is truncated to whole seconds, so 2999 ms is logged as 2.
        long second=(System.currentTimeMillis()-now)/1000; //算出执行时间
        logger.info(String.format("Finished shakemap cmd, elapse time %d seconds.",second));
    }

    public static void main(String[] args) throws Exception {
        Log4jConfig.loadForMain("GMMain.properties");
        ctx = new FileSystemXmlApplicationContext(new String[]{"GMMain.xml"});
        DefaultMessageListenerContainer gmEventContainer = (DefaultMessageListenerContainer) ctx.getBean("gmEventContainer");
        // main returns after starting both containers without closing the context, leaving them to
        // receive messages.
        gmEventContainer.start();
        logger.info("GM Event listener is ready.");
        DefaultMessageListenerContainer rtsOriginContainer = (DefaultMessageListenerContainer) ctx.getBean("rtsOriginContainer");
        rtsOriginContainer.start();
        logger.info("RTSOrigin listener is ready.");
    }

    public GMEvent fillEvent() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Parsed in the JVM default time zone. mag and location are not set here and keep whatever
        // pEvt already held.
        Date otime = sdf.parse("2010/07/09 05:28:04");
        pEvt.authorId = "BMKG";
        pEvt.eventId = "event";
        pEvt.origin_time = otime.getTime() / 1000.0;
        pEvt.lat = 21.74;
        pEvt.lon = 112.3;
        pEvt.depth = 7.8;
        return pEvt;
    }

    public static void main0(String[] args) throws Exception {
        Log4jConfig.loadForMain("GMMain.properties");
        ctx = new FileSystemXmlApplicationContext(new String[]{"GMMain.xml"});
        GMMain gmMain = (GMMain) ctx.getBean("gmMain");
        GMEvent pEvt = gmMain.fillEvent();
        // Reads the private gmParams directly and uses the same shared pEvt that onMessage fills.
        GM.gmew(pEvt, gmMain.gmParams);
        ctx.close();
    }

}
