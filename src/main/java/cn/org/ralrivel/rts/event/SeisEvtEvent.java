/*
 * Seismic-event notice with ids 400 to 403 (event begin or end, calibration begin or end), an
 * event id string and the seismic event time. Unlike the Runnable-sourced events, it accepts any
 * Object as its source.
 */
package cn.org.ralrivel.rts.event;

public class SeisEvtEvent extends RTSEvent
{
  //Seismic event IDs
  public final static int SEVT_FIRST     = 400; 
  public final static int SEVT_LAST      = 403;

  public final static int SEVT_BEGIN = 400;
  public final static int SEVT_END = 401;
  public final static int CALI_BEGIN = 402;
  public final static int CALI_END = 403;
 
  String event_id;
  long seisEvtTime;

  /**
   * Both payload values are stored as given, so a null event_id comes back unchanged from
   * getEvent_id.
   */
  public SeisEvtEvent(Object source, int id, long when,
                      String event_id, long seisEvtTime) {
    super(source, id, when);
    this.event_id = event_id;
    this.seisEvtTime = seisEvtTime;
  }

  /**
   * @return the event_id
   */
  public String getEvent_id() {
    return event_id;
  }


  public long getSeisEvtTime() {
    return seisEvtTime;
  }
}
