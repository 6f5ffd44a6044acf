/*
 * Immutable event from a Runnable source holding a period, an amplitude and an arrival time. Its
 * single id, 700, is both the first and the last of its range.
 */
package cn.org.ralrivel.rts.event;

public class MaxAmpEvent extends RTSEvent
{
	public final static int MAX_AMP_FIRST = 700;
	public final static int MAX_AMP_LAST = 700;
	public final static int MAX_AMP = 700;
	
	private double period;
	private double amp;
	private long arrivalTime; 
	
	public MaxAmpEvent(Runnable source, int id, long when, 
			double period,double amp,long arrivalTime)
	{
		super(source,id,when);
		this.period = period;
		this.amp = amp;
		this.arrivalTime = arrivalTime;
	}

	public double getPeriod() {
		return period;
	}

	public double getAmp() {
		return amp;
	}

	public long getArrivalTime() {
		return arrivalTime;
	}

}
