/*
 * Base of the RTS event family: it adds an integer id and a long timestamp to the EventObject
 * source. It also defines bit masks, one distinct bit per event kind, that can be OR-ed into a
 * long filter.
 */
package cn.org.ralrivel.rts.event;

import java.util.EventObject;

public class RTSEvent extends EventObject
{
  protected int id;
  long when;

  public final static long LOG_EVENT_MASK       = 0x0001;
  public final static long WAVEFORM_EVENT_MASK  = 0x0002;
  public final static long TIGGER_EVENT_MASK    = 0x0004;
  public final static long SEVT_EVENT_MASK      = 0x0008;
  public final static long ALARM_EVENT_MASK     = 0x0010;
  public final static long PHASE_EVENT_MASK      = 0x0020;
  public final static long LOCATION_EVENT_MASK  = 0x0040;
 
  public RTSEvent(Object source, int id, long when) 
  {
    super(source);
    this.id = id;
    this.when = when;
  }

  public int getID() {
    return id;
  }

  public long getWhen() {
    return when;
  }

  public String toString() {
    return getClass().getName() + "[" + paramString() + "] on " +
        source;
  }

  /**
   * Subclasses can override this to fill the brackets printed by toString; here it returns an
   * empty string.
   */
  public String paramString() {
    return ("");
  }
}
