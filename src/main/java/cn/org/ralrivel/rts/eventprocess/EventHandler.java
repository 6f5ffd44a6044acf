/*
 * Groups seismic origins and catalogs received over JMS into events and publishes the results.
 * onMessage deserializes a bytes body, admitting only cn.org.ralrivel.* and java.* classes, and
 * passes the object to process. A new RtsOrigin is matched against the catalogs of up to 50 recent
 * events and then queued in EventPersistence. That class's thread stores the origin and calls
 * saved, which feeds a CatalogReference back into process. There the catalog is merged into its
 * event, a preferred origin is chosen, and the event is updated and announced on eventDestination.
 */
package cn.org.ralrivel.rts.eventprocess;

import cn.org.ralrivel.jopens.entity.Catalog;
import cn.org.ralrivel.jopens.entity.CatalogA;
import cn.org.ralrivel.jopens.entity.EventInfo;
import cn.org.ralrivel.jopens.entity.Phase;
import cn.org.ralrivel.jopens.entity.Pick;
import cn.org.ralrivel.jopens.message.CatalogReference;
import cn.org.ralrivel.jopens.message.EventInfoReference;
import cn.org.ralrivel.jopens.message.EventParameters;
import cn.org.ralrivel.jopens.message.NetworkMagnitudeReference;
import cn.org.ralrivel.jopens.message.Notifier;
import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.rts.DBUtil;
import cn.org.ralrivel.rts.RtsOrigin;
import cn.org.ralrivel.rts.RtsPhase;
import cn.org.ralrivel.rts.RtsPick;
import cn.org.ralrivel.seis.EventInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedHashSet;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class EventHandler implements MessageListener
{
  static Logger logger = Logger.getLogger(EventHandler.class);
  private JmsTemplate jmsTemplate;
  /**
   * Destination of RtsOrigin messages.
   */
  private String locationDestination = "rts.location";
  /**
   * Destination of EventInfo notifications.
   */
  private String eventDestination = "rts.event";
  String alarmDestination = "rts.alarm";
  private EventPersistence eventPersist;
  private EventProcessor eventProcessor;
  private SeedVolumeService seedVolumeService;
  /** Ids of the latest events, whose catalogs the next origins are matched with. */
  private final LinkedHashSet<String> recent = new LinkedHashSet<String>();
  
  
  
  /**
   * Sends the origin as a Java-serialized, persistent BytesMessage to locationDestination. If
   * serialization throws, the stack trace is printed and the bytes written so far are still sent.
   */
  public void sendRtsOrigin(final RtsOrigin org) {
    jmsTemplate.send(locationDestination, new MessageCreator() {
      public Message createMessage(Session session) throws JMSException {
        BytesMessage bmsg = session.createBytesMessage();
        ByteArrayOutputStream bai = new ByteArrayOutputStream();
        try {
          ObjectOutputStream oos = new ObjectOutputStream(bai);
          oos.writeObject(org);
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
   * Uses the same framing as sendRtsOrigin, but the payload is the Notifier built from op and eir.
   * process always passes op 1.
   */
  public void sendEventInfo(final int op, final EventInfoReference eir) {
    jmsTemplate.send(eventDestination, new MessageCreator() {
      public Message  createMessage(Session session) throws JMSException {
        BytesMessage bmsg = session.createBytesMessage();
        ByteArrayOutputStream bai = new ByteArrayOutputStream();
        try {
          ObjectOutputStream oos = new ObjectOutputStream(bai);
          oos.writeObject(Notifier.buildNotifier(op, eir));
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
   * Messages that are not BytesMessage are ignored. Any failure, including a rejected class, is
   * logged as a warning, and the message never reaches process.
   */
  public void onMessage(Message message)
  {
    
    if (!(message instanceof BytesMessage))
      return;
    BytesMessage tm = (BytesMessage) message;
    try {
      // The whole body is read into one buffer, with its long length narrowed to int.
      byte[] buf = new byte[(int) tm.getBodyLength()];
      tm.readBytes(buf);
      ByteArrayInputStream bai = new ByteArrayInputStream(buf);
      // resolveClass runs for every class descriptor in the stream, so the allow-list covers
      // nested field types as well as the top object.
      ObjectInputStream ois = new ObjectInputStream(bai) {
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          if (!isAcceptedClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in message");
          }
          return super.resolveClass(desc);
        }

        // A dynamic proxy is admitted only if every interface it implements passes the same check.
        protected Class<?> resolveProxyClass(String[] interfaces)
            throws IOException, ClassNotFoundException {
          for (String name : interfaces) {
            if (!isAcceptedClass(name)) {
              throw new InvalidClassException(name, "Unexpected class in message");
            }
          }
          return super.resolveProxyClass(interfaces);
        }
      };
      Object o = ois.readObject();
      ois.close();
      process(o);
    } catch (Exception ex) {
      logger.warn(ex.getMessage(), ex);
    }
  }

  /**
   * Strips JVM array brackets before checking the package prefix. For example, "[I" passes because
   * it is one bracket followed by a final primitive code. "[[Lcn.org.ralrivel.rts.RtsPick;"
   * unwraps to the class name and passes. "[Lcom.x.Y;" fails the prefix test, and "[" or "[Lfoo"
   * without the ';' fails outright.
   */
  private static boolean isAcceptedClass(String name) {
    int i = 0;
    while (i < name.length() && name.charAt(i) == '[') {
      i++;
    }
    if (i > 0) {
      if (i >= name.length()) {
        return false;
      }
      if (name.charAt(i) != 'L') {
        return i == name.length() - 1;
      }
      if (!name.endsWith(";")) {
        return false;
      }
      name = name.substring(i + 1, name.length() - 1);
    }
    // Because the check is a plain prefix test, "java." does not admit "javax." names.
    return name.startsWith("cn.org.ralrivel.") || name.startsWith("java.");
  }

  // Origins are matched, then stored under their event by eventPersist, which hands the stored
  // catalog back (saved); stored catalogs join the event they match, else stay in their own.
  private synchronized void process(Object obj) {
    // The incoming catalog goes into ep first, so it sits at index 0 ahead of the recent catalogs
    // that are appended for matching.
    EventParameters ep = new EventParameters();
    // Picks are handed to processPick and go no further.
    if(obj instanceof RtsPick){
    	RtsPick pck = (RtsPick) obj;
    	processPick(pck);
    	return;
    }else if(obj instanceof RtsOrigin){
    	RtsOrigin org = (RtsOrigin) obj;
    	ep.getCatalogs().add(toCatalog(org));
    	addRecentCatalogs(ep);
    	// A match gives the new origin the event id of the matched catalog's event.
    	Catalog m = eventProcessor.findMatchingOrigin(ep);
    	if (m != null)
    		org.eventId = m.getEventInfo().getEventId();
    	else {
    		// With no match, eventProcessor is asked to create an event in ep. If ep then holds no
    		// EventInfo, the origin is discarded before persistence.
    		eventProcessor.createEvent(ep);
    		if (ep.eventInfoCount() == 0)
    			return;
    	}
    	// The origin is only queued here. The event update comes later, when EventPersistence
    	// stores the origin and calls saved, which re-enters process.
    	eventPersist.add(org);
    	return;
    }else if(obj instanceof CatalogReference){
    	// This is the path taken by saved: the stored catalog is reloaded through its reference.
    	ep.getCatalogs().add(((CatalogReference) obj).findCatalog(seedVolumeService));
    }else if(obj instanceof NetworkMagnitudeReference){
    	NetworkMagnitudeReference nmRef = (NetworkMagnitudeReference)obj;
    	// The catalog behind the network magnitude is loaded and then handled like a catalog
    	// reference.
    	Catalog c = nmRef.findCatalog(seedVolumeService);
    	EventInfoReference eir = new EventInfoReference();
    	eir.eventId = c.getEventInfo().getEventId();
    	ep.getCatalogs().add(c);
    }
    Catalog c0 = ep.getCatalog(0);
    addRecentCatalogs(ep);
    // Without a match, the catalog stays in the event its own EventInfo names.
    Catalog matchCata = eventProcessor.findMatchingOrigin(ep);
    if (matchCata == null)
    	matchCata = c0;
    // The event is reloaded from storage. Its copy of the catalog with c0's id is replaced by the
    // incoming one, so the update carries c0.
    EventInfo ei = seedVolumeService.findEventInfo(matchCata.getEventInfo().getEventId());
    ei.getCatalogs().removeIf(c -> c.getId().equals(c0.getId()));
    ei.getCatalogs().add(c0);
    // ep now holds c0, the recent catalogs and all of the event's catalogs plus the EventInfo.
    // This is the input for choosing the preferred origin and magnitude.
    ep.getCatalogs().addAll(ei.getCatalogs());
    ep.add(ei);
    // A null result is only logged, and the event is stored either way.
    if (eventProcessor.choosePreferred(ep) == null)
    	logger.info("Event " + ei.getEventId() + " keeps its preferred origin and magnitude");
    seedVolumeService.updateEventInfo(ei);
    // Removing and then re-adding moves the id to the end of the insertion order, so the first
    // element is always the oldest. For example, processing a new event when 50 ids are held makes
    // 51, and the first id is evicted.
    recent.remove(ei.getEventId());
    recent.add(ei.getEventId());
    if (recent.size() > 50)
    	recent.remove(recent.iterator().next());
    EventInfoReference eir = new EventInfoReference();
    eir.eventId = ei.getEventId();
    sendEventInfo(1, eir);
  }
  
  /** Called by eventPersist once the origin is stored: its catalog carries the event id. */
  void saved(RtsOrigin org) {
    // The origin's event id serves as both the event id and the catalog id of the reference.
    CatalogReference cr = new CatalogReference();
    cr.eventId = cr.catalogId = org.eventId;
    // This runs on the persistence thread. Because process is synchronized, it waits for any
    // message being processed.
    process(cr);
  }

  /** The origin as DBUtil stores it, with its picks. */
  private Catalog toCatalog(RtsOrigin org) {
    // The phase array feeds both the catalog builder and the phase count passed to
    // DBUtil.toSourceParam.
    RtsPhase[] phases = org.arr.toArray(new RtsPhase[0]);
    CatalogA c = new CatalogA();
    EventInfoUtils.buildCatalog(c, org.eventId, DBUtil.toSourceParam(seedVolumeService, org, phases.length), phases, seedVolumeService);
    // Each phase gets a Pick whose channel and time are set before Pick.buildId(p), so the id is
    // built from a pick that already holds them.
    for (Phase ph : c.getPhases()) {
      Pick p = new Pick();
      p.setChannelLocator(ph.getChannelLocator());
      p.setFullPickTime(ph.getFullPhaseTime());
      p.setId(Pick.buildId(p));
      ph.setPick(p);
    }
    return c;
  }

  /**
   * Appends every catalog of each recent event that can still be found. Ids that are no longer
   * found are skipped but stay in recent.
   */
  private void addRecentCatalogs(EventParameters ep) {
    for (String id : recent) {
      EventInfo e = seedVolumeService.findEventInfo(id);
      if (e != null)
        ep.getCatalogs().addAll(e.getCatalogs());
    }
  }

  public void processPick(RtsPick pck){
	  
  }

  public void setJmsTemplate(JmsTemplate jmsTemplate) {
    this.jmsTemplate = jmsTemplate;
  }

  /**
   * Sets the back-reference before starting the thread, so the persistence loop can call saved and
   * sendRtsOrigin. The thread, named EventProcessor, loops forever, and each call of this setter
   * starts another one.
   */
  public void setEventPersist(EventPersistence eventPersist) {
    this.eventPersist = eventPersist;
    eventPersist.setEventHandler(this);
    Thread thr = new Thread(eventPersist);
    thr.setName("EventProcessor");
    thr.start();
    logger.info("EventProcessor thread.");
    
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

  public void setAlarmDestination(String alarmDestination) {
    this.alarmDestination = alarmDestination;
  }

public void setEventProcessor(EventProcessor eventProcessor) {
	this.eventProcessor = eventProcessor;
}

public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
	this.seedVolumeService = seedVolumeService;
}


}
