package cn.org.ralrivel.rts.gm;

import java.io.Serializable;
import java.util.Date;

/**
 * Earthquake related parameters.
 */
public class EVENT implements Serializable {

	private static final long serialVersionUID = 1L;
    public String eventId;    /* event Id  */
    public String authorId;   /* author Id  */
    public double origin_time;  /* origin time, seconds since the epoch */
    public double lat, lon;     /* epicentral latitude and longitude */
    public double depth;
    public double mag;          /* magnitude */
    public String location;

    @Override
    public String toString() {
		// Argument 1 is the origin time, truncated to whole milliseconds, so the id fields start
		// at index 2.
		return String.format("eventId=%2$s, authorId=%3$s, origin=%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL, lat=%4$.2f, lon=%5$.2f, depth=%6$.1f, M=%7$.1f, Location=%8$s",
                new Date((long) (origin_time*1000)),
                eventId, authorId, lat, lon, depth, mag, location);
	}

	/**
	 * Two events are equal only when their eventId values match. A null eventId on the other event
	 * yields false instead of an exception. hashCode is that of the eventId to match.
	 */
	@Override
    public boolean equals(Object obj) {
        boolean result = false;
        try {
            //仅比较事件ID
            if (obj instanceof EVENT && ((EVENT)obj).eventId.equals(eventId)) {
                result = true;
            }
        } catch(Exception e) {
            result = false;
        }
        return result;
    }

	@Override
    public int hashCode() {
        return eventId == null ? 0 : eventId.hashCode();
    }
}
