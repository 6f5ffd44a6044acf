package cn.org.ralrivel.rts.murdock;

/**
 *  Save mainly information about the onset
 */
public class OnSet {

	boolean newOnset; // label if this is a new onset
	String polar;  // m or p
	String dalgo; // detection algorithm
	int[] snr = new int[5];  // sta1, sta2_1, sta2_2, snr_sta_lta (sta2_1/sta2_2), snr_lta_sta (lta/sta2_1 * sta2_2/lta)
	double onset;
	int amp;
	double period;
	int twosd;

	@Override
	public String toString() {
		String snrStr="";
		// Values are joined without separators, so {12,3,...} prints "123...".
		for(int i=0; i<snr.length; i++)
			snrStr += snr[i];

		return "onset="+onset+
		", new="+newOnset+
		", polar="+polar+
		", ALG="+dalgo+
		", snr="+snrStr+
		", amp="+amp+
		", period="+period+
		", twosd="+twosd;
	}
}
