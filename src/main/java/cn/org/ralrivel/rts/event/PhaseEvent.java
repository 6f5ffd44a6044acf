/*
 * Event with the single id 600 that carries an arrival time set in the constructor.
 */
package cn.org.ralrivel.rts.event;

public class PhaseEvent extends RTSEvent
{
  //Phase IDs
  public final static int PHASE_FIRST     = 600; 
  public final static int PHASE_LAST      = 600;
  public final static int PHASE         = 600;
  long arrivalTime;
  double azimuthAtArrivalTime;
  double azimuthAtArrivalTimeSmallStep;
  /**
   * The constructor sets none of these package-private fields, so they start at 0.0 or false.
   */
  boolean bFirstPhaseOnThisComp = false;
  boolean farOrNear;
    
  public  PhaseEvent(Runnable source, int id, long when, 
  		long arrivalTime) {
    super(source, id, when);
    this.arrivalTime = arrivalTime;
  }

  public long getArrivalTime() {
    return arrivalTime;
  }
 

}
