package cn.org.ralrivel.rts;

import cn.org.ralrivel.rts.event.TriggerEvent;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MultiNgDetector implements TriggerDetector {
    static Logger logger = Logger.getLogger(MultiNgDetector.class);
    private Hashtable<String, Detector[]> dtctrs = new Hashtable<String, Detector[]>(512);
    /**
     * Values are 0 for a registered key never fed, -1 for a key already reported offline,
     * otherwise the end time of its last accepted record in ms.
     */
    private Hashtable<String, Long> stnStatus = new Hashtable<String, Long>(2048);
    private long mins = System.currentTimeMillis()/60000L;
    
    public void setSSSPort(SSSPort sssPort) {
        sssPort.addMiniSeedPortEventListener(this);
    }
    
    public String getPickDestination() {
        return pickDestination;
    }
    
    public void setPickDestination(String topicName) {
        this.pickDestination = topicName;
    }
    
    private String pickDestination = "rts.pick";
    
    private int count = 0;
    private int size = 0;
    private long now = System.currentTimeMillis();
    
    public void addDetector(String key, Detector[] dets) {
        this.dtctrs.put(key, dets);
        this.stnStatus.put(key, Long.valueOf(0));
        // Half the station count becomes the number of records between clock refreshes. For 400
        // keys, now is refreshed every 201 records.
        this.size = stnStatus.size()/2;
    }
    
    public void sendTriggerEvent(TriggerEvent e) {
    }
    
    public void miniSeedEvent(MiniSeedPortEvent e) {
        GenericMiniSeedRecord g = e.getGenericMiniSeedRecord();
        MiniSeedRecord m = MiniSeedRecord.build(g);
        
        if (m == null) {
            return;
        }
        
        String key = m.getChannelLocatorKey();
        // only process Z channels
        if (!m.getChannel().endsWith("Z")) {
            return;
        }

        Detector[] dets = dtctrs.get(key);
        
        if (dets == null) {
            return;
        }
        
        // 调用检测器处理的过程
        for (Detector det : dets) {
            if (det != null) {
                det.feed(m);
            }
        }
        
        // refresh the clock every "size" records
        if(count++>size) {
            count=0;
            now = System.currentTimeMillis();
        }
        
        long ct = (long) (m.getEndTime() * 1000.0);
        
        // Records stamped after the clock, or more than 30 minutes before it, are dropped without
        // touching the station status. The cached clock lags, so it is read again before judging.
        if (ct > now)
            now = System.currentTimeMillis();
        if (ct > now || now - ct > 1800000L) { // 误码，30分钟离线
            return;

        }
        
        long pt = stnStatus.get(key).longValue();
        
        // A station marked -1 always passes this test, so its first good record after going
        // offline sends an online pick.
        if (pt != 0&&ct-pt>1800000L) { // previous feed exists and timelagged, means station has back online 
            ChannelLocator cl = ChannelLocator.parse(key);
            dets[0].sendOnlinePick(cl,1,ct/1000L);
        }
        
        stnStatus.put(key,ct);
        findOfflineStation();
    }
    
    /**
     * Runs only when the cached clock has entered a new minute. Because n is tested before
     * incrementing, at most 12 offline picks go out per pass and the rest wait for a later minute.
     */
    private void findOfflineStation() { // at most once per minute, limited number of stations per pass
        long cmins = now/60000;
        if(cmins==mins) return;
        mins = cmins;
        int NMAX = 10;
        int n = 0;
        for (String key : stnStatus.keySet()) {
            long pt = stnStatus.get(key).longValue();
            // Keys still at 0 were never fed and are older than 30 minutes by this test, so they
            // are reported offline on the first pass.
            if(pt==-1) continue; // has been deactivated
            if(now-pt>1800000L) { // new deactivated
                stnStatus.put(key, -1L);// avoid send again
                ChannelLocator cl = ChannelLocator.parse(key);
                Detector[] dets = this.dtctrs.get(key);
                dets[0].sendOnlinePick(cl, -1, now/1000);
                if(n++>NMAX) return;
            }
        }
    }
}
