/*
 * Holds one channel's maximum-amplitude reading: arrival time in epoch milliseconds, plus period,
 * amplitude and signal-to-noise ratio. It prints as a single formatted line.
 */
package cn.org.ralrivel.rts;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

public class MaxAmpData implements Serializable {
    private final static long serialVersionUID = 1L;
    /**
     * A single formatter is shared by all instances and uses the JVM's default time zone.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
    String chan;
    long arrival;
    double period, amp, snr;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);
        fmt.format(
                "chan=%1$s, arrival=%2$s, period=%3$.2f, amp=%4$.1f, SNR=%5$.1f\n",
                chan, sdf.format(new Date(arrival)), period, amp, snr);
        fmt.close();
        // Returns the builder's full contents as a String.
        return sb.substring(0);
    }
}
