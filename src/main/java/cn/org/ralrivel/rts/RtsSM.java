/*
 * Holds peak velocity, acceleration and displacement with their times in epoch seconds, prints
 * only the peaks whose time is set, and supports shallow copying.
 */
package cn.org.ralrivel.rts;

import java.io.Serializable;
import java.util.Date;

public class RtsSM implements Cloneable, Serializable{

    /**
     * -1 means no value, and toString leaves it out.
     */
    public int sm = -1;
    public double vel_max;
    /**
     * Times are epoch seconds; any value not above 0 counts as unset and hides both that peak and
     * its time in toString.
     */
    public double time_vel_max = -1;
    public double acc_max;
    public double time_acc_max = -1;
    public double dis_max;
    public double time_dis_max = -1;

	@Override
	public String toString() {
		String fmt = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL";
	    StringBuffer sb = new StringBuffer();
	    if (sm != -1)
			sb.append(String.format("sm           = %d\n", sm));
	    if (time_vel_max > 0) {
			sb.append(String.format("vel_max      = %1$.2f\n", vel_max));
			sb.append(String.format("time_vel_max = " + fmt + "\n", new Date(
					(long) (time_vel_max * 1000))));
		}
	    if (time_acc_max > 0) {
			sb.append(String.format("acc_max      = %1$.2f\n", acc_max));
			sb.append(String.format("time_acc_max = " + fmt + "\n", new Date(
					(long) (time_acc_max * 1000))));
		}
	    if (time_dis_max > 0) {
			sb.append(String.format("dis_max      = %1$.2f\n", dis_max));
			sb.append(String.format("time_dis_max = " + fmt + "\n", new Date(
					(long) (time_dis_max * 1000))));
		}
	    return sb.substring(0);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception e) {
		}
		return null;
	}
}
