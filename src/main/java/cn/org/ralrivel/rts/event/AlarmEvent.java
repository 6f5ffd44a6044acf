/*
 * Carries an alarm notice from a Runnable source. It holds one of the ids 500 to 503 (trigger
 * begin or end, event begin or end), an alarm time and an event id, all set once in the
 * constructor.
 */
package cn.org.ralrivel.rts.event;

public class AlarmEvent extends RTSEvent
{
  //Alarm IDs
  public final static int ALARM_FIRST     = 500; 
  public final static int ALARM_LAST      = 503;

  public final static int ALARM_TRIGGER_BEGIN = 500;
  public final static int ALARM_TRIGGER_END = 501;
  public final static int ALARM_EVENT_BEGIN = 502;
  public final static int ALARM_EVENT_END = 503;

  long alarmTime;
  String event_id = null;
  

  public AlarmEvent(Runnable source, int id, long when,
                    long alarmTime, String event_id) {
    super(source, id, when);
    this.alarmTime = alarmTime;
    this.event_id = event_id;
  }

  public long getAlarmTime() {
    return alarmTime;
  }

  public String getEvent_id() {
    return event_id;
  }

}
