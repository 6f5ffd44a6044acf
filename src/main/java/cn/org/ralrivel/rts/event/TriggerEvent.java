/*
 * Wraps a TriggerData payload in an event with the single id 300. TRIGGER_FAR (false) and
 * TRIGGER_NEAR (true) name the two boolean trigger kinds.
 */
package cn.org.ralrivel.rts.event;

import cn.org.ralrivel.rts.TriggerData;

public class TriggerEvent extends RTSEvent
{
  //Trigger definations
  public final static int TIGGER_FIRST     = 300; 
  public final static int TIGGER_LAST      = 300;
  public final static int TIGGER         = 300;
  public final static boolean TRIGGER_FAR     = false;
  public final static boolean TRIGGER_NEAR    = true;
  TriggerData triggerData = null;

  /**
   * A null triggerData is accepted and getTriggerData returns it as null.
   */
  public TriggerEvent(Object source, int id, long when, TriggerData triggerData) {
    super(source, id, when);
    this.triggerData = triggerData;
  }

  public TriggerData getTriggerData() {
    return triggerData;
  }
}
