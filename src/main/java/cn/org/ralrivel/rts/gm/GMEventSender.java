/*
 * Publishes one fixed EVENT, filled by fillEvent, to the rts.GMEvent destination as a
 * Java-serialized, persistent BytesMessage. main loads the Spring context and fetches the
 * configured sender. It then sends the event and waits before closing the context and exiting.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.util.Log4jConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * GM计算程序实例，实现外部事件的模拟输入
 */
public class GMEventSender {
    static Logger logger = Logger.getLogger(GMEventSender.class);

    private String destination = "rts.GMEvent";
    private JmsTemplate jmsTemplate;
    /**
     * A single instance reused by fillEvent; every call overwrites and returns this same object.
     */
    private EVENT pEvt = new EVENT();//震源参数

    public void send(final EVENT event){
        if (event == null) {
            return;
        }

        logger.info("Sending EVENT:"+event.eventId);

        // The send runs on its own thread, so send returns before the message reaches the broker.
        Thread evtThread = new Thread() {
            public void run() {
                jmsTemplate.send(destination, new MessageCreator() {
                    public Message createMessage(Session session) throws JMSException {
                        BytesMessage bmsg = session.createBytesMessage();
                        ByteArrayOutputStream bai = new ByteArrayOutputStream();
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(bai);
                            oos.writeObject(event);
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
        };
        evtThread.start();
    }

    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public EVENT fillEvent() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsed in the JVM's default time zone, so origin_time depends on where this runs.
        Date otime = sdf.parse("2017-02-08 19:11:40");
        pEvt.authorId = "YN";
        pEvt.eventId = "20170208";
        // Dividing milliseconds by 1000.0 gives seconds since the epoch, as EVENT.origin_time
        // expects.
        pEvt.origin_time = otime.getTime() / 1000.0;
        pEvt.lat = 27.13;
        pEvt.lon = 103.43;
        pEvt.depth = 7.8;
        pEvt.mag = 4.9;
        pEvt.location = "LUDIAN YN";
        return pEvt;
    }

    public static void main(String[] args) throws Exception {
        Log4jConfig.loadForMain("GMEventSender.properties");
        FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(new String[]{"GMEventSender.xml"});
        GMEventSender gmEventSender = (GMEventSender) ctx.getBean("gmEventSender");
        EVENT pEvt = gmEventSender.fillEvent();
        gmEventSender.send(pEvt);
        // Gives the background send thread time to finish before the context closes; System.exit
        // then ends the process regardless of any remaining threads.
        Thread.sleep(5000);
        ctx.close();
        System.exit(0);
    }
}
