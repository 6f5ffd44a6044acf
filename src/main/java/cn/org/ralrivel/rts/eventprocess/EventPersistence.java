/*
 * Buffers accepted origins by event id and writes them to storage on a background thread. add runs
 * the inherited feed filter and keeps the latest origin per event. run drains the buffer about
 * once a second: it writes each origin, calls EventHandler.saved, sends the origin and feeds the
 * optional alarm. The shared lock is held only while touching the buffer.
 */
package cn.org.ralrivel.rts.eventprocess;

import cn.org.ralrivel.jopens.service.SeedVolumeService;
import cn.org.ralrivel.rts.AbstractRtsOriginHandler;
import cn.org.ralrivel.rts.DBUtil;
import cn.org.ralrivel.rts.RtsOrigin;
import cn.org.ralrivel.rts.RtsOriginAlarm;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EventPersistence extends AbstractRtsOriginHandler implements Runnable
{
  //eventId, RtsOrigin
  private Hashtable<String,RtsOrigin> hashes = new Hashtable<String,RtsOrigin>(128);
  static Logger logger  = Logger.getLogger(EventPersistence.class);
  private SeedVolumeService seedVolumeService;
  private EventHandler eventHandler;
  private Object lock = new Object();
  private RtsOriginAlarm rtsOriginAlarm;
  
  public void run()
  {
    List<RtsOrigin> orgList = new LinkedList<RtsOrigin>();
    // The loop never exits, and an interrupt only prints a stack trace.
    while(true){
      synchronized(lock) {
        orgList.addAll(hashes.values());
        hashes.clear();
      }
      for(RtsOrigin org : orgList){
        // A failed write skips saved, but the origin is still sent and fed to the alarm.
        try {
          DBUtil.writeRtsOrigin(seedVolumeService, org,false);
          logger.info("Write Origin to DB: "+org);
          eventHandler.saved(org);
        }catch (Exception ex) {
          logger.warn(ex.getMessage(), ex);
        }
        eventHandler.sendRtsOrigin(org);
        if (rtsOriginAlarm != null){
          try {
            rtsOriginAlarm.feed(org);
          }catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
          } 
        }
      }
      orgList.clear();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  public void add(RtsOrigin org){
    synchronized(lock) {
      // A false result from the inherited feed keeps the origin out of the buffer.
      if (!feed(org)) {
        logger.info("This result is not write to DB.");
        return;
      }
      // A later origin for the same event id replaces one that has not yet been drained.
      hashes.put(org.eventId, org);
      logger.info("add Origin to hashes: "+org);
    }
  }

  public RtsOriginAlarm getRtsOriginAlarm() {
    return rtsOriginAlarm;
  }

  public void setRtsOriginAlarm(RtsOriginAlarm rtsOriginAlarm) {
    this.rtsOriginAlarm = rtsOriginAlarm;
  }

  public SeedVolumeService getSeedVolumeService() {
    return seedVolumeService;
  }

  public void setSeedVolumeService(SeedVolumeService seedVolumeService) {
    this.seedVolumeService = seedVolumeService;
  }

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }
  
}
