/*
 * Spreads the detection work for vertical miniSEED channels across a pool of worker threads, each
 * holding the detectors for its own set of channel keys. setCpu must run before addDetector or
 * miniSeedEvent, because it creates the worker array. addDetector hands keys to workers round
 * robin. miniSeedEvent offers each record to the workers in turn until the one that owns its key
 * queues it, and that worker's loop later feeds it to the detectors.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.rts.event.TriggerEvent;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEvent;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MultiNgDetectorThread implements TriggerDetector {
    static Logger logger = Logger.getLogger(MultiNgDetectorThread.class);
    private String pickDestination = "rts.pick";
    /**
     * Only the count is set here; dispatchThread stays null until setCpu runs.
     */
    private int cpu = 8;
    private DispatchThread[] dispatchThread;
    
    public void setSSSPort(SSSPort sssPort) {
        sssPort.addMiniSeedPortEventListener(this);
    }
    
    public String getPickDestination() {
        return pickDestination;
    }
    
    public void setPickDestination(String topicName) {
        this.pickDestination = topicName;
    }
    
    /**
     * Each call builds cpu workers and starts one endlessly looping thread per worker.
     */
    public void setCpu(int cpu) {
        this.cpu = cpu;
        dispatchThread = new DispatchThread[cpu];
        for (int i = 0; i < cpu; i++) {
            dispatchThread[i] = new DispatchThread();
            Thread thread = new Thread(dispatchThread[i]);
            thread.start();
        }
    }
    
    /**
     * Round-robin counter. With 8 workers, detector sets 0..7 go to workers 0..7, and the ninth
     * goes back to worker 0.
     */
    private int i = 0;
    
    public void addDetector(String key, Detector[] dets) {
        this.dispatchThread[i++ % this.cpu].addDetector(key, dets);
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

        // A record whose key no worker owns is dropped.
        for (int i = 0; i < this.cpu; i++) { // stop at the first thread that accepts the record
            boolean bf = dispatchThread[i].feed(m);
            if (bf) {
                break;
            }
        }
    }
    
    /**
     * Owns a detector map, a synchronized queue of records and a lock object used to wake the
     * worker loop.
     */
    public static class DispatchThread implements Runnable {
        private Hashtable<String, Detector[]> dtctrs = new Hashtable<String, Detector[]>(256);
        List<MiniSeedRecord> mlist = Collections
                .synchronizedList(new LinkedList<MiniSeedRecord>());
        private Object lock = new Object();
        
        public void addDetector(String key, Detector[] dets) {
            this.dtctrs.put(key, dets);
        }
        
        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (lock) {
                        // Waits until feed notifies, or for at most one second. A record queued
                        // while the loop is busy therefore waits until the next pass at the
                        // latest.
                        lock.wait(1000L);
                    }
                } catch (InterruptedException e) {
                }
                // The size is taken once, so only the records present at the start of a pass are
                // handled; later ones wait for the next pass. The head is read and removed each
                // time, so records leave in arrival order.
                int size = mlist.size();
                for (int i = 0; i < size; i++) {
                    MiniSeedRecord m = mlist.get(0);
                    if (m != null) {
                        String key = m.getChannelLocatorKey();
                        // Records enter the queue only through feed, which accepts a record only
                        // when its key is in this map.
                        Detector[] dets = this.dtctrs.get(key);
                        for (Detector det : dets) {
                            if (det != null) {
                                det.feed(m);
                            }
                        }
                        mlist.remove(0);
                    } else {
                        mlist.remove(0);
                    }
                }
            }
        }
        
        /**
         * Returns true when this worker owns the record's key, after queueing the record and
         * waking the worker. Returns false otherwise, so the caller tries the next worker.
         */
        public boolean feed(MiniSeedRecord m) {
            String key = m.getChannelLocatorKey();
            
            Detector[] dets = this.dtctrs.get(key);
            
            if (dets != null) {
                mlist.add(m);
                synchronized (lock) {
                    lock.notify();
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
