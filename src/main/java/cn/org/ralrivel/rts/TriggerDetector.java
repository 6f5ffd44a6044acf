/*
 * Listener contract for trigger detection on miniSEED data: implementations take an SSSPort,
 * accept detectors per channel and emit TriggerEvents through sendTriggerEvent.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.rts.event.TriggerEvent;
import cn.org.ralrivel.sss.port.SSSPort;
import cn.org.ralrivel.sss.port.event.MiniSeedPortEventListener;

public interface TriggerDetector extends MiniSeedPortEventListener{

    public abstract void sendTriggerEvent(TriggerEvent triggerEvent);
    public abstract void setSSSPort(SSSPort sssport);


    /**
     * 增加需要进行触发检测的通道
     * @param channel - 通道
     * @param detectors - 该通道的检测器
     */
    public abstract void addDetector(String channel, Detector[] detectors);
    
}
