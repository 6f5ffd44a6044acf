/*
 * Holds one pick's onset, phase name, optional amplitude, period and time measurements, flags and
 * an optional RtsSM record, and renders them as key = value text. Fields named time_* are epoch
 * milliseconds, and -1 marks them unset; off and timestamp are epoch seconds held as doubles.
 * Picks are equal and hashed by id alone, ordered naturally by onset on, and ordered by id through
 * PickIdComparator. overlap intersects two lists by id.
 */
package cn.org.ralrivel.rts;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RtsPick  extends TriggerData implements Comparable<RtsPick>, Cloneable, Serializable{
	private static final long serialVersionUID = -2496831448781524123L;

	public String id = "";
	public String pha = "P";
	/**
	 * Seconds, not milliseconds: toString multiplies by 1000 before building a Date, and readPick
	 * stores parsed milliseconds divided by 1000.0.
	 */
	public double off = -1;
	public double timestamp = -1;
	public Double amp_max;
	/**
	 * Unlike the other time fields this defaults to 0, which toString also treats as unset because
	 * it prints only values above 0.
	 */
	public long time_max;
	public Double amp_mb;
	public long time_mb = -1;
	public Double peri_mb;
	public Double amp_mb_bb;
	public long time_mb_bb = -1;
	public Double peri_mb_bb;
	public Double amp_ml;
	public long time_ml = -1;
	public boolean used = true;

	public boolean ignore = false;

	public Double amp_mwp_nishimae;
	public long time_mwp_nishimae = -1;

	public Double amp_mwp_tsuboi;
	public long time_mwp_tsuboi = -1;

	public Double amp_ms;
	public Double peri_ms;
	public long time_ms = -1;

	public Double amp_mtc;
	public long time_mtc = -1;
	
	public Double amp_mpd;
	public long time_mpd = -1;
	
	public RtsSM rtsSM = null;
	
	public String freqBand = "";
	public int online = 0;

	/**
	 * Each measurement block is printed only when its time is above 0, so the -1 defaults produce
	 * no lines. amp_ml is printed only when it is non-null, and the mB block also needs a positive
	 * amplitude. Dates use the JVM's default time zone.
	 */
	public String toString() {
		String fmt = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL";
		StringBuffer sb = new StringBuffer(256);
		sb.append("id        = " + this.id + "\n");
		sb.append("on        = " + String.format(fmt, new Date(this.on)) + "\n");
		if (this.online != 0) {
			sb.append("online       = " + this.online + "\n");
		}
		if (this.off > 0) {
			// The (long) cast truncates below a millisecond: off 1.5004 gives 1500 ms.
			sb.append("off       = " + String.format(fmt, new Date((long)(this.off * 1000))) + "\n");
		}
	
		
		if (this.time_max > 0) {
			sb.append("amp_max   = " + String.format("%1$.2f", this.amp_max) + "\n");
			sb.append("time_max  = " + String.format(fmt, new Date(this.time_max)) + "\n");
		}

		if (this.time_mb > 0) {
			sb.append("amp_mb    = " + String.format("%1$.2f", this.amp_mb) + "\n");
			sb.append("peri_mb   = " + String.format("%1$.2f", this.peri_mb) + "\n");
			sb.append("time_mb   = " + String.format(fmt, new Date(this.time_mb)) + "\n");
		}

		if (this.time_mb_bb > 0 && this.amp_mb_bb > 0) {
		sb.append("amp_mB    = " + String.format("%1$.2f", this.amp_mb_bb) + "\n");
		sb.append("time_mB   = " + String.format(fmt, new Date(this.time_mb_bb)) + "\n");
		}

		if (this.amp_ml != null) {
			sb.append("amp_ml    = " + String.format("%1$.2f", this.amp_ml) + "\n");
			sb.append("time_ml   = " + String.format(fmt, new Date(this.time_ml)) + "\n");
		}
		
		if (this.time_ms > 0) {
			sb.append("amp_ms    = " + String.format("%1$.2f", this.amp_ms) + "\n");
			sb.append("peri_ms   = " + String.format("%1$.2f", this.peri_ms) + "\n");
			sb.append("time_ms   = " + String.format(fmt, new Date(this.time_ms)) + "\n");
		}

		if (this.time_mtc > 0) {
			sb.append("amp_mtc    = " + String.format("%1$.2f", this.amp_mtc) + "\n");
			sb.append("time_mtc   = " + String.format(fmt, new Date(this.time_mtc)) + "\n");
		}
		
		if (this.time_mpd > 0) {
			sb.append("amp_mpd    = " + String.format("%1$.2f", this.amp_mpd) + "\n");
			sb.append("time_mpd   = " + String.format(fmt, new Date(this.time_mpd)) + "\n");			
		}

		if (this.time_mwp_tsuboi > 0) {
			sb.append("amp_mwp_tsuboi    = " + String.format("%1$.2f", this.amp_mwp_tsuboi) + "\n");
			sb.append("time_mwp_tsuboi   = " + String.format(fmt, new Date(this.time_mwp_tsuboi)) + "\n");
		}

		if (this.time_mwp_nishimae > 0) {
			sb.append("amp_mwp_nishimae  = " + String.format("%1$.2f", this.amp_mwp_nishimae) + "\n");
			sb.append("time_mwp_nishimae = " + String.format(fmt, new Date(this.time_mwp_nishimae)) + "\n");
		}

		if (this.rtsSM != null) {
			// Appended through its own toString, with no label or newline added here.
			sb.append(this.rtsSM);
		}

		sb.append("freqBand  = " + this.freqBand + "\n");

		sb.append("used      = " + this.used + "\n");
		sb.append("ignore    = " + this.ignore + "\n");
		
		if (this.timestamp > 0) {
			sb.append("timestamp = " + String.format(fmt, new Date((long)(this.timestamp * 1000))) + "\n");
		}
		// substring(0) copies the whole buffer into a String, the same as toString().
		return sb.substring(0);
	}

	/**
	 * Reduces the onset difference to -1, 0 or 1 before the int cast, so a gap of millions of
	 * milliseconds can't overflow. Picks with equal on compare as 0 whatever their ids, so a
	 * sorted set in this order keeps only one of them.
	 */
	public int compareTo(RtsPick o) {
		return (int)Math.signum(this.on - o.on);
	}

	/**
	 * Shallow copy from Object.clone: fields are copied, but the clone shares the same rtsSM
	 * object. Returns null if cloning fails.
	 */
	public Object clone() {
		try {  
			return super.clone();
		}  
		catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Compares by id alone and needs this.id to be non-null. Because id defaults to "", every pick
	 * whose id was never set equals every other such pick.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof RtsPick) {
			if (id.equals(((RtsPick)obj).id)) {
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		// Consistent with equals, since the same id gives the same hash. A null id hashes to 0
		// instead of throwing.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * The same id-only intersection as RtsPhase.overlap: it keeps lista's order, keeps each
	 * matching entry of lista once per occurrence, and needs o.id to be non-null.
	 */
	public static List<RtsPick> overlap(List<RtsPick> lista, List<RtsPick> listb) {
		List<RtsPick> result = new LinkedList<RtsPick>();
		for (RtsPick o : lista) {
			for (RtsPick ob : listb) {
				if (o.id.equals(ob.id)) {
					result.add(o);
					break;
				}
			}
		}
		return result;
	}

	public Double getAmp_max() {
		return amp_max;
	}

	public void setAmp_max(Double a_max) {
		this.amp_max = a_max;
	}

	public Double getAmp_mb() {
		return amp_mb;
	}

	public void setAmp_mb(Double a_mb) {
		this.amp_mb = a_mb;
	}

	public Double getAmp_mb_bb() {
		return amp_mb_bb;
	}

	public void setAmp_mb_bb(Double a_mb_bb) {
		this.amp_mb_bb = a_mb_bb;
	}

	public Double getAmp_ml() {
		return amp_ml;
	}

	public void setAmp_ml(Double a_ml) {
		this.amp_ml = a_ml;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	/**
	 * In seconds, like the field.
	 */
	public double getOff() {
		return off;
	}

	public void setOff(double off) {
		this.off = off;
	}

	public Double getPeri_mb() {
		return peri_mb;
	}

	public void setPeri_mb(Double peri_mb) {
		this.peri_mb = peri_mb;
	}

	public Double getPeri_mb_bb() {
		return peri_mb_bb;
	}

	public void setPeri_mb_bb(Double peri_mb_bb) {
		this.peri_mb_bb = peri_mb_bb;
	}

	public String getPha() {
		return pha;
	}

	public void setPha(String pha) {
		this.pha = pha;
	}

	public long getTime_max() {
		return time_max;
	}

	public void setTime_max(long time_max) {
		this.time_max = time_max;
	}

	public long getTime_mb() {
		return time_mb;
	}

	public void setTime_mb(long time_mb) {
		this.time_mb = time_mb;
	}

	/**
	 * Read from and printed under the key "time_mB".
	 */
	public long getTime_mb_bb() {
		return time_mb_bb;
	}

	public void setTime_mb_bb(long time_mb_bb) {
		this.time_mb_bb = time_mb_bb;
	}

	public long getTime_ml() {
		return time_ml;
	}

	public void setTime_ml(long time_ml) {
		this.time_ml = time_ml;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public Double getAmp_mwp_nishimae() {
		return amp_mwp_nishimae;
	}

	public void setAmp_mwp_nishimae(Double amp_mwp_nishimae) {
		this.amp_mwp_nishimae = amp_mwp_nishimae;
	}

	public long getTime_mwp_nishimae() {
		return time_mwp_nishimae;
	}

	public void setTime_mwp_nishimae(long time_mwp_nishimae) {
		this.time_mwp_nishimae = time_mwp_nishimae;
	}

	public Double getAmp_mwp_tsuboi() {
		return amp_mwp_tsuboi;
	}

	public void setAmp_mwp_tsuboi(Double amp_mwp_tsuboi) {
		this.amp_mwp_tsuboi = amp_mwp_tsuboi;
	}

	public long getTime_mwp_tsuboi() {
		return time_mwp_tsuboi;
	}

	public void setTime_mwp_tsuboi(long time_mwp_tsuboi) {
		this.time_mwp_tsuboi = time_mwp_tsuboi;
	}

	public Double getAmp_ms() {
		return amp_ms;
	}

	public void setAmp_ms(Double amp_ms) {
		this.amp_ms = amp_ms;
	}

	public Double getPeri_ms() {
		return peri_ms;
	}

	public void setPeri_ms(Double peri_ms) {
		this.peri_ms = peri_ms;
	}

	public long getTime_ms() {
		return time_ms;
	}

	public void setTime_ms(long time_ms) {
		this.time_ms = time_ms;
	}

	public Double getAmp_mtc() {
		return amp_mtc;
	}

	public void setAmp_mtc(Double amp_mtc) {
		this.amp_mtc = amp_mtc;
	}

	public long getTime_mtc() {
		return time_mtc;
	}

	public void setTime_mtc(long time_mtc) {
		this.time_mtc = time_mtc;
	}

	public Double getAmp_mpd() {
		return amp_mpd;
	}

	public void setAmp_mpd(Double amp_mpd) {
		this.amp_mpd = amp_mpd;
	}

	public long getTime_mpd() {
		return time_mpd;
	}

	public void setTime_mpd(long time_mpd) {
		this.time_mpd = time_mpd;
	}
	
	/**
	 * Sorts by id in String order and puts null ids after all non-null ones. Two null ids compare
	 * equal.
	 */
	public static final class PickIdComparator implements Comparator<RtsPick> {
		@Override
		public int compare(RtsPick o1, RtsPick o2) {
			if (o1.id == null) return o2.id == null ? 0 : 1;
			if (o2.id == null) return -1;
			return o1.id.compareTo(o2.id);
		}
	}

	/**
	 * Null unless readPick met an "sm" key for this pick.
	 */
	public RtsSM getRtsSM() {
		return rtsSM;
	}

	public void setRtsSM(RtsSM rtsSM) {
		this.rtsSM = rtsSM;
	}

	/**
	 * Defaults to "" and is always printed by toString, even when empty.
	 */
	public String getFreqBand() {
		return freqBand;
	}

	public void setFreqBand(String freqBand) {
		this.freqBand = freqBand;
	}
}
