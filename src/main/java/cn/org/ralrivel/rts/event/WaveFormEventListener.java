/*
 * Callback contract that receives WaveFormEvent instances through addDataFrameHandler.
 */
package cn.org.ralrivel.rts.event;

public interface WaveFormEventListener extends RTSEventListener
{
  void addDataFrameHandler(WaveFormEvent e);
}
