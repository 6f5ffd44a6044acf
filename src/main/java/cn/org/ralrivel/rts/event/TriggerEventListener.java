/*
 * Callback contract through which TriggerEvent instances reach their receivers.
 */
package cn.org.ralrivel.rts.event;

public interface TriggerEventListener extends RTSEventListener
{
  void triggerEventHandler(TriggerEvent e);
}
