/*
 * Callback contract through which AlarmEvent instances reach their receivers.
 */
package cn.org.ralrivel.rts.event;

public interface AlarmEventListener extends RTSEventListener
{
  void alarmEventHandler(AlarmEvent e);
}
