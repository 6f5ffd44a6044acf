/*
 * Delivers an array of DataFrame objects under the single id 200.
 */
package cn.org.ralrivel.rts.event;

import cn.org.ralrivel.sss.port.DataFrame;

public class WaveFormEvent extends RTSEvent
{
  //Waveform IDs
  public final static int WAVEFORM_FIRST     = 200; 
  public final static int WAVEFORM_LAST      = 200;
  public final static int WAVEFORM_DATAFRAME         = 200;
  
  private DataFrame[] dataFrames;

  public WaveFormEvent(Runnable source, int id, DataFrame[] dataFrames) {
    // The timestamp is always -1, so getWhen gives no real time for waveform events.
    super(source, id, -1);
    this.dataFrames = dataFrames;
  }

  public DataFrame[] getDtaFrame() {
    return dataFrames;
  }

}
