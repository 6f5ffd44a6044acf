/*
 * Callback contract through which SeisEvtEvent instances reach their receivers.
 */
package cn.org.ralrivel.rts.event;

public interface SeisEvtEventListener extends RTSEventListener
{
  void seisEvtEventHandler(SeisEvtEvent e);
}
