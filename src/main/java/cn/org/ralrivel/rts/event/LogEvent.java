package cn.org.ralrivel.rts.event;

/**
 * Event carrying a log message from a source thread.
 */
public class LogEvent extends RTSEvent
{
  //Log IDs
  public final static int LOG_FIRST     = 100; 
  /**
   * Ids span LOG_FIRST 100 to LOG_LAST 101; LOG_MSG is the only named id.
   */
  public final static int LOG_MSG       = 100;
  public final static int LOG_LAST      = 101;

  String logMsg;

  public LogEvent(Runnable source, int id, long when, String logMsg) {
    super(source, id, when);
    this.logMsg = logMsg;
  }

  public String getLogMsg() {
    return logMsg;
  }
}
