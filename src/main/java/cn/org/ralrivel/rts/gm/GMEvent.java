package cn.org.ralrivel.rts.gm;

/**
 * An event extended with per-station parameters for the GM calculation.
 */
public class GMEvent extends EVENT {

    private static final long serialVersionUID = 1L;
    public GM.STA[] Sta;          /* station parameters  */
    public int numSta;       /* total number of station */

}
