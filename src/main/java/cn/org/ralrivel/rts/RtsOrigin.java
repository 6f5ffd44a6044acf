/*
 * Holds one real-time hypocentre solution: origin time, location, error and confidence-ellipse
 * values, its picks (pcks), its phases (arr) and per-station magnitude tables keyed "net/sta".
 * compute_magnitudes fills those tables from pick amplitudes through the private
 * compute_magnitude_* helpers, then derives per-type averages, station counts and a pooled median.
 * The text builders (detailResult, toString and the alert strings) read those results and choose
 * which magnitude to print. Static helpers deduplicate, rank and choose among competing trial
 * origins, using compare_origin_quality's log-scale score. update copies a newer solution into an
 * existing object but keeps its id, detection time and post-action timer, so the object keeps its
 * identity across relocations.
 */
package cn.org.ralrivel.rts;

import JSci.maths.ArrayMath;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.security.Bytes;
import cn.org.ralrivel.security.MD5;
import cn.org.ralrivel.seis.location.Magnitude;
import cn.org.ralrivel.seis.location.MagnitudeFactory;
import cn.org.ralrivel.seis.location.MagnitudeInf;
import cn.org.ralrivel.seis.location.MwTsuboi;
import cn.org.ralrivel.seis.regions.RegionsFE;
import cn.org.ralrivel.seis.regions.geotools.GeoRegionNetcdf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * Natural ordering is by origin time (compareTo), so sorted collections of origins run oldest
 * first.
 */
public class RtsOrigin implements Comparable<RtsOrigin>, Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Used for debug traces in compare_origin_quality and for the verbose info messages in isGood.
	 */
	static Logger logger = Logger.getLogger(RtsOrigin.class);

	/**
	 * Orders origins by phase count, largest first: sizes 30 and 12 give 12 - 30 = -18, so the
	 * 30-phase origin sorts ahead; an origin with a null arr is pushed after one that has phases.
	 */
	public final static class ComparatorBySize implements Comparator<RtsOrigin> {
		public int compare(RtsOrigin o1, RtsOrigin o2) {
			if (o1.arr == null)
				return 1;
			if (o2.arr == null)
				return -1;
			return o2.arr.size() - o1.arr.size();
		}		
	}	

	public String eventId;

	String id;

	public Date detectedTime;

	public boolean bad;

	/**
	 * Set to "N" by the constructor and to "U" by update.
	 */
	public String status; // new "N" update "U"

	public Date originTime;
	public float lat, lon, depth;
	public float lat_err, lon_err, dep_err;
	public float time_err;
	public float rms_res;	
	/**
	 * Confidence-ellipse values; the report prints the semi-axes in km, and good_origin and isGood
	 * compare confreg_semmaj against 45 and 35 and confreg_timerr against 4.5 and about 3.9.
	 */
	public float confreg_semmaj, confreg_semmin, confreg_majaxi;
	public float confreg_timerr;
	/**
	 * Largest azimuthal gap in degrees; isGood rejects an origin when it is above 270.
	 */
	public float max_azimuth_gap = 0;
	public List<RtsPick> pcks;
	/**
	 * Phases that the report tables, magnitude helpers, quality score and residual statistics
	 * iterate; only entries with used set count for magnitudes and the coverage score.
	 */
	public List<RtsPhase> arr;
	/**
	 * Pre-sized for 512 entries; updatePick and update treat it as optional, since it may be
	 * replaced by null through setAssociations or update.
	 */
	public List<RtsPick> associations	= new ArrayList<RtsPick>(512);
	/**
	 * Per-station tables keyed "net/sta": mag_* hold station magnitudes, amp_* and per_mb hold the
	 * amplitudes and periods they came from, filled by the compute_magnitude_* helpers.
	 */
	public Hashtable<String, Double> mag_mb = new Hashtable<String, Double>();
	public Hashtable<String, Double> amp_mb = new Hashtable<String, Double>();
	public Hashtable<String, Double> per_mb = new Hashtable<String, Double>();

	public Hashtable<String, Double> amp_mB = new Hashtable<String, Double>();
	public Hashtable<String, Double> mag_mB = new Hashtable<String, Double>();	
	public Hashtable<String, Double> mag_ml  = new Hashtable<String, Double>();
	public Hashtable<String, Double> amp_ml  = new Hashtable<String, Double>();
	public Hashtable<String, Double> mag_mwp_tsuboi = new Hashtable<String, Double>();
	public Hashtable<String, Double> amp_mwp_tsuboi = new Hashtable<String, Double>();
	/**
	 * Means of the nonzero station values per type; compute_magnitudes sets -0.01 when a type has
	 * no station, so the alert strings' "> 0" tests skip that type.
	 */
	public double mb_avg,  mB_avg,  ml_avg, mwp_tsuboi_avg;
	public int mb_nst, mB_nst, ml_nst, mwp_tsuboi_nst;
	/**
	 * Median over the pooled station values of all types; -0.01 when fewer than 10 values exist.
	 */
	public double m_med;
	public int m_nst;
	/**
	 * Digest of the timestamp-free report, written by detailResult(Date); toLiteInfoString treats
	 * the value "EEW" as a marker to print mB_avg as a plain M value.
	 */
	public String md5hash = "";

	public String location;
	public int feNum;
	
	/**
	 * Epoch seconds of the last time isNeedPostAction returned true; the integer division
	 * truncates milliseconds, so the start value lies 1 to 2 s before construction and the first
	 * call usually passes.
	 */
	public double postActionTime = System.currentTimeMillis()/1000 -1;
	
	/**
	 * Throttles follow-up work by phase count: the first matching tier whose interval has passed
	 * resets the timer. Example with 150 phases: 3 s since last gives false (the <200 tier needs
	 * more than 5 s), while 6 s gives true.
	 */
	public boolean isNeedPostAction(){
		int sz_arr = arr.size();
		double now = System.currentTimeMillis()/1000.0;
		double diff = now - postActionTime;
		if(sz_arr < 50 && diff > 1.0 ) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 100 && diff > 2.0 ) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 200 && diff > 5.0 ) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 300 && diff > 10.0 ) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 400 && diff > 15.0 ) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 500 && diff > 25.0) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 600 && diff > 30.0) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 700 && diff > 40.0) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 800 && diff > 50.0) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr < 900 && diff > 60.0) {
			postActionTime =  now;
			return true;
		}
		if(sz_arr >= 900 && diff > 70.0) {
			postActionTime =  now;
			return true;
		}		
		return false;		
	}

	/**
	 * Buckets azimuths into 2-degree bins and reports whether az lands in a bin no current phase
	 * occupies. Existing azimuths 10.5 and 47 fill bins 5 and 23; az 11.9 maps to bin 5 and gives
	 * false, while 12.0 maps to bin 6 and gives true.
	 */
	public boolean isImproveAzimuth(float az){
		final int STEP = 2;
		Set<Integer> set = new HashSet<Integer>(180);
		for(RtsPhase p : arr)
			set.add((int)(p.getAzimuth()/STEP));
		int sz =set.size();
		set.add((int)(az/STEP));
		if(set.size()>sz)
			return true;
		else
			return false;
	}

	/**
	 * Error fields start at zero, detectedTime at the construction moment and status at "N"; pcks
	 * and arr stay null until set, and most methods need them non-null.
	 */
	public RtsOrigin() {
		super();
		id = "";
		confreg_timerr = 0;
		confreg_semmaj = 0;
		confreg_semmin = 0;
		confreg_majaxi = 0;
		time_err = 0;
		lat_err = 0;
		lon_err = 0;
		dep_err = 0;
		rms_res = 0;
		detectedTime = new Date();
		status="N";
	}

	/**
	 * Matches on pick id only; requires pcks to be non-null.
	 */
	public boolean isExist(RtsPick td) {
		boolean found=false;
		for(RtsPick _td:pcks){
			if(_td.id.equals(td.id)) {
				found = true; 
				break;
			}
		}
		return found;
	}

	/**
	 * Copies every bean property of pck onto the first pick with the same id, first in pcks and
	 * then in associations; copy failures are printed and otherwise ignored.
	 */
	public void updatePick(RtsPick pck){
		for(RtsPick p : pcks){
			if(!p.id.equals(pck.id)) continue;
			try {
				BeanUtils.copyProperties(p, pck);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			break;
		}

		if(associations == null)
			return;

		for(RtsPick p : associations){
			if(!p.id.equals(pck.id)) continue;
			try {
				BeanUtils.copyProperties(p, pck);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			break;
		}		
	}

	/**
	 * Hashes the report built without timestamps, so an unchanged solution yields the same md5hash
	 * however often it is printed.
	 */
	public String detailResult(Date dataTimestamp) {
		String result = detailResult(false, dataTimestamp);
		MD5 md5 = new MD5();
		md5hash = Bytes.toString(md5.digest(result.getBytes()));
		return result;
	}

	/**
	 * Builds a multi-line text report: header, location estimate, magnitudes, quality, confidence
	 * region, then a per-phase arrival table and a per-station amplitude/magnitude table;
	 * addTimestamp adds data, output and detection times plus the pick count.
	 */
	public String detailResult(boolean addTimestamp, Date dataTimestamp) {
		final String fmt_date = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL";
		final String cr = System.getProperty("line.separator");
		final StringBuffer sb = new StringBuffer(2048);
		sb.append("id           = "+id + cr);
		if(addTimestamp){
			if(dataTimestamp !=null)
				sb.append("   data time = " + String.format(fmt_date, dataTimestamp)+ cr);
			sb.append(" output time = " 	+ String.format(fmt_date, new Date()) + cr);
			sb.append("detectedTime = "+String.format(fmt_date, detectedTime)+ cr);
		}
		sb.append("      status = " + status +cr);
		if(addTimestamp && pcks != null)
			sb.append("   pcks.size = "+pcks.size()+cr);
		if(arr != null)
			sb.append("    arr.size = "+arr.size()+cr);
		if(associations != null) 
			sb.append("  assoc.size = "+associations.size()+cr);

		sb.append(String.format("      mb_avg = %.1f", mb_avg) + cr);
		sb.append(String.format("      ml_avg = %.1f", ml_avg) + cr);
		sb.append(String.format("  mwp_tb_avg = %.1f", mwp_tsuboi_avg)+cr);
		
		sb.append(cr);

		sb.append(" Final location estimate (+/- S.D.):" + cr);
		// fmt_date is spliced into the pattern, so argument 1 is originTime and %2$ picks up
		// time_err.
		sb.append(String.format("          O.T.:  "+fmt_date + " +/-    %2$.3f sec.", 
				originTime, time_err) + cr);
		sb.append(String.format("      Latitude:  %1$7.3f deg.            +/-    %2$.3f km.", lat, lat_err) + cr);
		sb.append(String.format("     Longitude: %1$8.3f deg.            +/-    %2$.3f km.", lon, lon_err) + cr);

		// The sign of dep_err chooses the depth line: negative prints no error, exactly zero
		// prints "(Fixed)", positive prints the +/- value.
		if(dep_err < 0)
			sb.append(String.format("         Depth:  %1$7.3f  km.", depth) + cr);
		else if(dep_err == 0.)
			sb.append(String.format("         Depth:  %1$7.3f  km.            (Fixed)", depth) + cr);
		else
			sb.append(String.format("         Depth:  %1$7.3f  km.            +/-    %2$.3f km.", depth, dep_err) + cr);

		sb.append("     FE Region: "+location+" (" + feNum + ")" + cr);
		
		
		sb.append(cr);
		sb.append(" Magnitudes:" + cr);
		sb.append(String.format(
				"  ML=%.1f (%d)\n  mb=%.1f (%d)\n  mB=%.1f (%d)\n  Mwp(TB)=%.1f (%d)" + cr,
				ml_avg, ml_nst,
				mb_avg, mb_nst,
				mB_avg, mB_nst,
				mwp_tsuboi_avg, mwp_tsuboi_nst));
		sb.append(String.format("  Median=%.1f (%d)" + cr, m_med, m_nst));
		
		sb.append(cr);

		sb.append(String.format(" MaxAzimuthGAP:      %1$3.0f deg.", max_azimuth_gap) + cr);
		sb.append(String.format("       RMS-ERR:  %1$7.3f", rms_res) + cr);

		sb.append(cr);

		sb.append(" Confidence region at 0.90 level:" + cr);
		// Converts km to degrees at 111.19 km per degree: a 55.6 km semi-axis prints as 0.50 deg.
		sb.append(String.format("   Semi-major axis: %1$7.1f  km. = %2$6.2f deg.", 
				confreg_semmaj,  confreg_semmaj/111.19) + cr);
		sb.append(String.format("   Semi-minor axis: %1$7.1f  km. = %2$6.2f deg.", 
				confreg_semmin,  confreg_semmin/111.19) + cr);
		sb.append(String.format(" Major-axis strike:   %1$5.1f  deg. clockwise from North", confreg_majaxi) + cr);
		sb.append(String.format("  Orig. time error:  %1$6.1f sec.", confreg_timerr) + cr);

		sb.append(cr);

		sb.append(" ==============================================================================" + cr);
		sb.append("                         Data                    Residual Delta   Azi    Data" + cr);
		sb.append(" Ariv ID Statn    Phase  Time at                          (Deg.)  (deg.) Import" + cr);
		sb.append(" ==============================================================================" + cr);

		int i = 0;
		// Rows are numbered by position in arr; distance is printed in degrees by the same 111.19
		// km divisor.
		for(RtsPhase p : arr){
			final String net_sta = p.getNetCode()+"/"+p.getStationCode();
			sb.append(String.format("%1$-8s %2$-8s %3$-6s %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS.%4$tL %5$8.3f %6$6.2f  %7$5.1f  %8$6.3f" + cr, 
					""+(i++),
					net_sta, 
					p.getPhaseName(),  
					p.getPhaseTime(),  
					p.getResi(), 
					p.getDistance()/111.19, 
					p.getAzimuth(), 
					p.imp
					));
		}

		//mbs 
		i=0;
		sb.append(cr);
		sb.append(" Ariv ID Statn     Delta    Amp    Per  mb  ML  mB  Mwp Mw(mB)" + cr);
		// Tables are looked up by the same "net/sta" key the magnitude helpers use; a station
		// missing from a table prints 0.0 for that column.
		for(RtsPhase p : arr){
			final String net_sta = p.getNetCode()+"/"+p.getStationCode();
			sb.append(String.format("%1$-8s %2$-8s %3$7.3f ", 
					""+(i++),
					net_sta,
					p.getDistance()/111.19
					));			

			Double _mb = mag_mb.get(net_sta);
			_mb = _mb == null ? 0.0 : _mb;
			Double amb = amp_mb.get(net_sta);
			amb = amb == null ? 0.0 : amb;
			Double pmb = per_mb.get(net_sta);
			pmb = pmb == null ? 0.0 : pmb;
			Double _ml = mag_ml.get(net_sta);
			_ml = _ml == null ? 0.0 : _ml;
			Double aml = amp_ml.get(net_sta);
			aml = aml == null ? 0.0 : aml;
			Double _mB = mag_mB.get(net_sta);
			_mB = _mB == null ? 0.0 : _mB;
			
			Double _mw = 0.0;
			// Mw is only derived when the station has a positive mB value.
			if(_mB>0.0)  _mw = Magnitude.compute_Mw_from_mB(_mB);
			
			Double _mwp = this.mag_mwp_tsuboi.get(net_sta);
			_mwp = 0.;
			// Stations with an ML value show the ML amplitude, others the mb amplitude; both are
			// scaled by 1000 for printing.
			if(mag_ml.get(net_sta)==null)
				sb.append(String.format("%1$8.1f %2$3.1f %3$4.1f %4$3.1f %5$3.1f %6$3.1f %7$3.1f" + cr, 
						amb*1000, pmb,	_mb, _ml,_mB,	_mwp,_mw
						));			
			else
				sb.append(String.format("%1$8.1f %2$3.1f %3$4.1f %4$3.1f %5$3.1f %6$3.1f %7$3.1f" + cr, 
						aml*1000,	pmb,	_mb, _ml,_mB,	_mwp,_mw
						));
		}
		// substring(0) returns the whole buffer as a String.
		return sb.substring(0);
	}

	/**
	 * One-line summary; counts for pcks, arr and associations are included only when the list is
	 * non-null, and the region only when location is set.
	 */
	@Override
	public String toString() {
		final String fmt_date = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL";
		final StringBuffer sb = new StringBuffer(128);

		sb.append("id=" + id);
		sb.append(", detectedTime=" + String.format(fmt_date, detectedTime));
		sb.append(", status=" + status);

		sb.append(", originTime=" + String.format(fmt_date, originTime));
		sb.append(String.format(", lat=%1$.2f", lat));
		sb.append(String.format(", lon=%1$.2f", lon));
		sb.append(String.format(", depth=%1$.0f", depth));
		sb.append(String.format(", confreg_semmaj=%1$.1f", confreg_semmaj));
		sb.append(String.format(", confreg_timerr=%1$.1f", confreg_timerr));
		sb.append(String.format(", rms_res=%1$.1f",		rms_res));
		sb.append(String.format(", azi_gap=%1$.1f",		max_azimuth_gap));

		if(pcks != null)
			sb.append(", pcks.size="+pcks.size());
		if(arr != null)
			sb.append(", arr.size="+arr.size());
		if(associations != null)
			sb.append(", associations.size="+associations.size());

		sb.append(String.format(", ML_avg=%.1f(%d)", ml_avg, ml_nst));
		sb.append(String.format(", mb_avg=%.1f(%d)", mb_avg, mb_nst));
		sb.append(String.format(", mB_avg=%.1f(%d)", mB_avg, mB_nst));
		sb.append(String.format(", Mwp_avg=%.1f(%d)", mwp_tsuboi_avg, mwp_tsuboi_nst));
		sb.append(String.format(", Median =%.1f(%d)", m_med,  m_nst));
		
		if(location!=null)
			sb.append(String.format(", %s(%d)", location, feNum));
		
		return sb.substring(0);
	}

	/**
	 * Short alert line built from the pooled median magnitude, a region name looked up from
	 * lat/lon, and the phase count; needs arr non-null.
	 */
	public String toEEWString() {
		final String fmt_date = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
		final StringBuffer sb = new StringBuffer(128);
		
		sb.append("Mag: "+String.format("%1$.1f", m_med));
		sb.append(",O.T.: "+String.format(fmt_date, originTime));
		sb.append("UTC,Lat: "+String.format("%1$.2f", lat));
		sb.append(",Lon: "+String.format("%1$.2f", lon));
		sb.append("("+RegionsFE.getFeGeoRegionName(lat, lon));
		sb.append("),Depth: "+String.format("%1$.0f", depth));
		sb.append(",sta: "+arr.size());
		sb.append(",send time: "+String.format("%1$tH:%1$tM:%1$tS", new Date()));
		
		return sb.substring(0);
	}
	
	/**
	 * Chinese-language alert sentence with a two-digit year, a place name from GeoRegionNetcdf and
	 * the median magnitude, ending with the send minute and second.
	 */
	public String toEEWInfoString() {
		final String fmt_date = "%1$ty年%1$tm月%1$td日%1$tH时%1$tM分%1$tS秒";
		final StringBuffer sb = new StringBuffer(128);
		
		sb.append(String.format(fmt_date, originTime));
		sb.append("在"+GeoRegionNetcdf.getPointName(lat, lon));
		sb.append("(纬度"+String.format("%1$.2f", lat));
		sb.append(",经度"+String.format("%1$.2f", lon));
		sb.append(")发生M"+String.format("%1$.1f", m_med));
		sb.append("级地震,深度"+String.format("%1$.0f", depth)+"千米,");
		sb.append(String.format("%1$tM分%1$tS秒发。", new Date()));
		
		return sb.substring(0);
	}
	

	/**
	 * Same magnitude selection as toSMSAlarmString, plus RMS and phase count (skipped when arr is
	 * null).
	 */
	public String toSMSAlarmString_orig() {
		final String fmt_date = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
		final StringBuffer sb = new StringBuffer(128);
		
		sb.append("发震时刻"+String.format(fmt_date, originTime));
		sb.append(",纬度"+String.format("%1$.2f", lat));
		sb.append(",经度"+String.format("%1$.2f", lon));
		sb.append(",深度"+String.format("%1$.0f", depth));
		
		// Chain picks one magnitude, first match wins: Mw from mB for shallow events (depth < 70)
		// with at least 10 mB stations and mB above 4.5; then ML for 16 or more stations between
		// 3.0 and 6.5; then mB for more than 10 stations above 3.0; then whichever of mb and ML
		// has more stations. Example: depth 100, mb_nst 8, ml_nst 5, mb_avg 4.2 skips the first
		// three and prints mb 4.2.
		if(mB_nst >= 10 && mB_avg > 4.5 && depth < 70){
			sb.append(",Mw"+String.format("%1$.1f", Magnitude.compute_Mw_from_mB(mB_avg)));
		}else if(ml_nst > 15 && ml_avg > 3.0 && ml_avg<6.5 && depth<70){
			sb.append(",ML"+String.format("%1$.1f", ml_avg));	
		}else if(mB_nst > 10 && mB_avg > 3.0  && depth < 70){
			sb.append(",mB"+ String.format("%1$.1f", mB_avg));
		}else if(mb_nst > ml_nst && mb_avg >  0){
			sb.append(",mb"+ String.format("%1$.1f", mb_avg));
		}else if(ml_nst >= mb_nst && ml_avg > 0){
			sb.append(",ML"+ String.format("%1$.1f", ml_avg));
		}else if(mb_avg > 0){
			sb.append(",mb"+ String.format("%1$.1f", mb_avg));
		}else if(ml_avg > 0){
			sb.append(",ML"+ String.format("%1$.1f", ml_avg));
		}
		
		// Mwp is appended independently of the chain whenever its average is positive.
		if(mwp_tsuboi_avg > 0)
			sb.append(",Mwp"+ String.format("%1$.1f", mwp_tsuboi_avg));
		
		sb.append(",RMS"+String.format("%1$.1f", rms_res));
		if(arr != null)
			sb.append("台站数"+arr.size());
		sb.append(",FE区域"+location);
		sb.append(",发送时间"+String.format("%1$tH:%1$tM:%1$tS", new Date()));
		
		return sb.substring(0);
	}

	/**
	 * Alert text with the same magnitude chain as toSMSAlarmString_orig but without RMS and phase
	 * count; location is appended as is.
	 */
	public String toSMSAlarmString() {
		final String fmt_date = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
		final StringBuffer sb = new StringBuffer(128);
		
		sb.append("发震时刻"+String.format(fmt_date, originTime));
		sb.append(",纬度"+String.format("%1$.2f", lat));
		sb.append(",经度"+String.format("%1$.2f", lon));
		sb.append(",深度"+String.format("%1$.0f", depth));
		
		if(mB_nst >= 10 && mB_avg > 4.5 && depth < 70){
			sb.append(",Mw"+String.format("%1$.1f", Magnitude.compute_Mw_from_mB(mB_avg)));
		}else if(ml_nst > 15 && ml_avg > 3.0 && ml_avg<6.5 && depth<70){
			sb.append(",ML"+String.format("%1$.1f", ml_avg));	
		}else if(mB_nst > 10 && mB_avg > 3.0  && depth < 70){
			sb.append(",mB"+ String.format("%1$.1f", mB_avg));
		}else if(mb_nst > ml_nst && mb_avg >  0){
			sb.append(",mb"+ String.format("%1$.1f", mb_avg));
		}else if(ml_nst >= mb_nst && ml_avg > 0){
			sb.append(",ML"+ String.format("%1$.1f", ml_avg));
		}else if(mb_avg > 0){
			sb.append(",mb"+ String.format("%1$.1f", mb_avg));
		}else if(ml_avg > 0){
			sb.append(",ML"+ String.format("%1$.1f", ml_avg));
		}
		
		if(mwp_tsuboi_avg > 0)
			sb.append(",Mwp"+ String.format("%1$.1f", mwp_tsuboi_avg));
				
		sb.append(",地区"+location);
		sb.append(",发送时间"+String.format("%1$tH:%1$tM:%1$tS", new Date()));
		
		return sb.substring(0);
	}
		
	/**
	 * Chinese one-sentence summary to the minute; the "EEW" marker in md5hash overrides the
	 * magnitude chain and prints mB_avg labelled M.
	 */
	public String toLiteInfoString() {
		final String fmt_date = "%1$tY年%1$tm月%1$td日%1$tH时%1$tM分";
		final StringBuffer sb = new StringBuffer(128);
		
		sb.append(String.format(fmt_date, originTime));
		sb.append("在"+GeoRegionNetcdf.getPointName(lat, lon));

		sb.append("(纬度"+String.format("%1$.2f", lat));
		sb.append(",经度"+String.format("%1$.2f", lon));
		
		if(md5hash.equals("EEW")){
			sb.append(")发生M"+String.format("%1$.1f", mB_avg));
		}else if(mB_nst >= 10 && mB_avg > 4.5 && depth < 70){
			sb.append(")发生Mw"+String.format("%1$.1f", Magnitude.compute_Mw_from_mB(mB_avg)));
		}else if(ml_nst > 15 && ml_avg > 3.0 && ml_avg<6.5 && depth<70){
			sb.append(")发生ML"+String.format("%1$.1f", ml_avg));	
		}else if(mB_nst > 10 && mB_avg > 3.0  && depth < 70){
			sb.append(")发生mB"+ String.format("%1$.1f", mB_avg));
		}else if(mb_nst > ml_nst && mb_avg >  0){
			sb.append(")发生mb"+ String.format("%1$.1f", mb_avg));
		}else if(ml_nst >= mb_nst && ml_avg > 0){
			sb.append(")发生ML"+ String.format("%1$.1f", ml_avg));
		}else if(mb_avg > 0){
			sb.append(")发生mb"+ String.format("%1$.1f", mb_avg));
		}else if(ml_avg > 0){
			sb.append(")发生ML"+ String.format("%1$.1f", ml_avg));
		}
		sb.append("级地震,深度"+String.format("%1$.0f", depth)+"千米。");
		
		return sb.substring(0);
	}
	
	/**
	 * Removes every pick and phase carrying this id, through the iterators so removal during
	 * traversal is allowed; pcks must be non-null, arr may be null.
	 */
	public void remove_arrival(String id) {
		Iterator<RtsPick> it = pcks.iterator();
		while (it.hasNext()) {
			RtsPick td = it.next();
			if (td.id.equals(id))
				it.remove();
		}
		
		if(arr == null)
			return;
		
		Iterator<RtsPhase> it1 = arr.iterator();
		while (it1.hasNext()) {
			RtsPhase p = it1.next();
			if (p.id.equals(id))
				it1.remove();
		}
	}

	/**
	 * Fills the per-station tables first, then for each type keeps nonzero values, averages them
	 * and adds them to a pooled list. The pooled list counts a station once per type it has, so 6
	 * mb plus 5 ML values give 11 entries and pass the 10-value minimum for the median.
	 */
	public void compute_magnitudes() {
		List<Double> _mlist_all = new LinkedList<Double>();
		double[] tmp = null;
		
		compute_magnitude_mb();
		compute_magnitude_ml();
		compute_magnitude_mwp_tsuboi();

		//mb
		List<Double> _mlist = new LinkedList<Double>();
		for(Double d:mag_mb.values()) 
			if(d!=0.0) _mlist.add(d);

		_mlist_all.addAll(_mlist);
		mb_nst = _mlist.size();			

		tmp = new double[mb_nst];
		if(mb_nst != 0){
			for(int i=0; i<tmp.length; i++ ) tmp[i] = _mlist.get(i);
			mb_avg = ArrayMath.mean(tmp);
		}else
			mb_avg = -0.01f;

		//mB
		_mlist.clear();
		for(Double d:mag_mB.values()) 
			if(d!=0.0) _mlist.add(d);
		_mlist_all.addAll(_mlist);
		mB_nst = _mlist.size();			

		tmp = new double[mB_nst];
		if(mB_nst !=0){
			for(int i=0; i<tmp.length; i++ ) tmp[i] = _mlist.get(i);
			mB_avg = ArrayMath.mean(tmp);
		}else
			mB_avg = -0.01f;

		//ml
		_mlist.clear();
		for(Double d:mag_ml.values()) 
			if(d!=0.0) _mlist.add(d);
		_mlist_all.addAll(_mlist);
		ml_nst = _mlist.size();			

		tmp = new double[ml_nst];
		if(ml_nst !=0){
			for(int i=0; i<tmp.length; i++ ) tmp[i] = _mlist.get(i);
			ml_avg = ArrayMath.mean(tmp);
		}else
			ml_avg = -0.01f;

		//Mwp
		_mlist.clear();
		// Mwp values also drop infinite and NaN results.
		for(Double d:mag_mwp_tsuboi.values()) 
			if(d == 0.0 || d.isInfinite() || d.isNaN())
				continue;
			else
				_mlist.add(d);
		_mlist_all.addAll(_mlist);
		mwp_tsuboi_nst = _mlist.size();			

		tmp = new double[mwp_tsuboi_nst];
		if(mwp_tsuboi_nst !=0){
			for(int i=0; i<tmp.length; i++ ) tmp[i] = _mlist.get(i);
			mwp_tsuboi_avg = ArrayMath.mean(tmp);
		}else
			mwp_tsuboi_avg = -0.01f;
		mwp_tsuboi_avg = -0.01;
		
		//median magnitude
		m_nst = _mlist_all.size();
		tmp = new double[m_nst];
		// Fewer than 10 pooled values leave the median at -0.01, which the magnitude tests in
		// isGood then see as a small magnitude.
		if(m_nst >= 10){
			for(int i=0; i<tmp.length; i++ ) tmp[i] = _mlist_all.get(i);
			m_med = ArrayMath.median(tmp);
		}else
			m_med = -0.01f;
	}

	public static List<RtsOrigin> //检查并拿掉具有相同台站的会导致相同结果的trialorigin
	remove_redundant_trial_origins(List<RtsOrigin> trialOrigin) {

		// Keeps the first origin for each key built from its sorted "net/sta" pick list joined by
		// ":" plus its depth, e.g. "XX/A:XX/B:10.0"; later origins with the same stations and
		// depth are dropped and input order is kept.
		List<RtsOrigin> newOrigin = new LinkedList<RtsOrigin>();

		List<String> sta_trial_origins = new LinkedList<String>();
		for (RtsOrigin org : trialOrigin) {
			List<String> station = new LinkedList<String>();
			for (RtsPick td : org.pcks) {
				String net = td.getChannelLocator().getNetCode();
				String sta = td.getChannelLocator().getStationCode();
				station.add(net + "/" + sta);
			}
			Collections.sort(station);

			final StringBuffer sb = new StringBuffer(256);
			for (String s : station) {
				sb.append(s);
				sb.append(":");
			}

			sb.append(""+org.getDepth());
			String s = sb.substring(0);			
			if (sta_trial_origins.contains(s)) continue;
			
			sta_trial_origins.add(s);
			newOrigin.add(org);
		}

		return newOrigin;
	}

	// judge the quality of the org2(new one),
	// return>0 is better, return<0 is bad 
	public double compare_origin_quality(RtsOrigin org2){
		// Sum of three log ratios (this versus org2) weighted 0.4, 0.3 and 0.3: residual spread,
		// distance-weighted station coverage and ellipse size; a positive total means org2 scores
		// better, and identical inputs give 0.
		double x=0;
		
		//rms比较, 越小越好
		double dx = 0.4*Math.log(
				rms_penalty(getStdResi(),  1.5,  4.0)/  
				rms_penalty(org2.getStdResi(), 1.5, 4.0)
		);
		if(logger.isDebugEnabled())
			logger.debug(String.format("compare_origin_quality rms %1$7.3f %2$7.3f, rms dx= %3$7.3f",
					rms_res, org2.rms_res, dx));
		x += dx;
		
		//台站量比较，越大越好
		double xx1 = 0;
		// Each used phase adds 1/sqrt((distance_km + depth)/111.19 + 18), so a station at zero
		// range adds 0.236 and one at 1111.9 km adds 0.189; more and nearer stations raise the
		// sum.
		for(RtsPhase p : arr){
			if(!p.used) continue;	
			xx1 += 1./Math.sqrt((p.getDistance() + depth)/111.19 + 18.0);
		}

		double xx2 = 0;
		for(RtsPhase p : org2.arr){
			if(!p.used) continue;	
			xx2 += 1./Math.sqrt((p.getDistance() + org2.depth)/111.19 + 18.0);
		}	

		dx = 0.3 * Math.log(xx2 / xx1);
		x += dx;
		
		if(logger.isDebugEnabled()){
			StringBuffer stns = new StringBuffer(128);
			for(RtsPhase p : arr)
				if(p.used) stns.append(" "+p.getNetCode()+"/"+p.getStationCode());
			logger.debug(String.format("compare_origin_quality ntr A %s", stns.substring(0)) );
			stns = new StringBuffer(128);
			for(RtsPhase p : org2.arr)
				if(p.used) stns.append(" "+p.getNetCode()+"/"+p.getStationCode());
			logger.debug(String.format("compare_origin_quality ntr B %s", stns.substring(0)) );
			logger.debug(String.format("compare_origin_quality ntr+dist dx= %1$7.3f", dx));
			
			stns = new StringBuffer(128);
			for(RtsPick p : pcks)
				if(p.used) stns.append(" "+p.getChannelLocator().getNetCode()+"/"+p.getChannelLocator().getStationCode());
			logger.debug(String.format("A %s", stns.substring(0)) );
			stns = new StringBuffer(128);
			for(RtsPick p : org2.pcks)
				if(p.used) stns.append(" "+p.getChannelLocator().getNetCode()+"/"+p.getChannelLocator().getStationCode());
			logger.debug(String.format("B %s", stns.substring(0)) );
		}
		
		//定位精度比较，越小越好
		double conf1 = reg_penalty(confreg_semmaj, 30, 3);
		double conf2 = reg_penalty(org2.confreg_semmaj, 30, 3);
		dx = 0.3*Math.log(conf1/conf2);
		x += dx;
		
		if(logger.isDebugEnabled())
			logger.debug(String.format("compare_origin_quality reg %1$7.3f %2$7.3f, reg dx=%3$7.3f", conf1, conf2, dx));
		
		return x;
	}
	// the best rms value is 0
	private double rms_penalty(double rms_value, double base_value, double x) {
		// Power mean of the value and a floor: (v^x + b^x)^(1/x) never drops below b and
		// approaches v when v is much larger than b.
		return Math.pow(Math.pow(rms_value, x) + Math.pow(base_value, x), 1.0/x);
	}
	// the best majaxis is 0
	private double reg_penalty(double maj_axis, double base_value, double x) {
		// Same form as rms_penalty, applied to the semi-major axis.
		return Math.pow(Math.pow(maj_axis, x) + Math.pow(base_value, x), 1.0/x);
	}

	/**
	 * Logistic of x squared over 50: 0.5 at x = 0, about 0.881 at x = 10, tending to 1 for large
	 * |x|.
	 */
	public static double distWeight(double x) {
		return 1/(1+Math.exp(-x*x/50.0));
	}

	public void update(RtsOrigin org1){
		// The id is saved because copyProperties also copies org1's id through setId.
		final String id = this.id;
		
		try {
			// detectedTime and postActionTime are saved and restored around the bean copy, so the
			// object keeps its first detection time and its throttle timer.
			double paTime = postActionTime;
			Date dt = this.detectedTime;
			BeanUtils.copyProperties(this, org1);
			this.detectedTime = dt;
			this.postActionTime = paTime;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// These assignments share org1's lists and tables by reference, so later changes through
		// either object are seen by both.
		this.pcks = org1.pcks;
		this.arr = org1.arr;
		this.associations = org1.associations;
		
		this.mag_mb = org1.mag_mb;
		this.amp_mb = org1.amp_mb;
		this.per_mb = org1.per_mb;
		this.mag_mB = org1.mag_mB;
		this.amp_mB = org1.amp_mB;
		this.mag_ml = org1.mag_ml;
		this.amp_ml = org1.amp_ml;
		this.mag_mwp_tsuboi = org1.mag_mwp_tsuboi;
		this.amp_mwp_tsuboi = org1.amp_mwp_tsuboi;
		
		this.id = id;
		this.status = "U";
	}

	public boolean good_origin(int npcks, double maxConTimeErr){
		// Needs more than npcks picks, a semi-major axis under 45 km and an origin-time error
		// under 4.5 s.
		if(this.pcks.size() > npcks && this.confreg_semmaj < 45.0 && this.confreg_timerr < 4.5) 
			return true;
		return false;
	}
	
	//检查震中地址的正确性
	boolean isGood(Hashtable<String, AutoLocStation> stnList, boolean verbose){
		
		//stnList==null时不进行初始坐标的合理性检验
		
		//最近台的检查
		RtsPhase p = arr.get(0);
		// Starts from the first phase in arr; the station table lookup is skipped when stnList is
		// null.
		String ns = p.getNetCode()+"/"+p.getStationCode();
		AutoLocStation closestStn = stnList==null? null: stnList.get(ns);
		double minDist = p.getDistance()/111.19;
		double preMin = minDist;
		
		int ncount = 3;
		// When that phase is farther than 1 degree, walks the nearSta neighbour lists, moving to
		// any online station closer to the epicentre; it stops after a pass that brings no
		// improvement or after at most 4 passes (ncount counts down from 3).
		if(minDist>1.0 && closestStn!=null && stnList != null){
			while(true){
				preMin = minDist;
				for(AutoLocStation.DIST_STN ds:closestStn.nearSta){
					String sta = ds.net+"/"+ds.sta;
					AutoLocStation as = stnList.get(sta);
					if(as==null) continue;
					SphereUtil.DELTAI di = SphereUtil.deltai(lat, lon, as.lat, as.lon);
					if(as.online && di.delta < minDist) {
						minDist = di.delta;
						ns = sta;
					}
				}
				closestStn = stnList.get(ns);
				if(ncount--<=0 || !(minDist < preMin))
					break;
			}
			
			if(verbose)
				logger.info("The closest station is "+ ns);
		}
		
		// Minimum overlapping stations: 4 by default, raised to 8 (12 below 150 km depth) when the
		// closest station's maxDist is under 5.
		int MIN_NN = closestStn==null?4:(closestStn.maxDist < 5 ? (depth>150?12:8): 4);
		
		boolean r = false;
		
		//重叠台站检查：closestStn==null时不进行初始坐标重叠台站个数的检验
		int nn = closestStn == null ? -1 : getOverlapStn(closestStn);
		
		//附近台不能太少，样本数目也不能太少
		int size = arr.size();
		
		double rms = getStdResi();
		float confregTimerr = confreg_timerr;
		// Beyond 15 degrees the time error is halved before the threshold checks.
		if(minDist > 15.0) confregTimerr/=2;
		
		// Hard limits first: at least 15 phases, residual spread at most 2, semi-major axis under
		// 35 km, time error under 3.9 s and gap at most 270 degrees; events at 650 km or deeper
		// also need 200 phases.
		if(size<15 || rms>2 || confreg_semmaj>=35 || confregTimerr>=3.9 || max_azimuth_gap > 270){
			if(verbose)
				logger.info("Failed in condition 1: nn="+nn);
			return false;
		}else if(depth>=650 && size<200){
			if(verbose)
				logger.info("Failed in condition 1.1: nn="+nn);
			return false;
		}else{
			// Then the time-error limit tightens as phase count grows: under 25 phases 3.4 s,
			// under 50 3.2 s, under 100 3.0 s, under 200 2.6 s, otherwise 2.4 s. Example: 60
			// phases with enough overlap and 3.1 s fails. The two smallest tiers also reject
			// implausible median magnitudes.
			if(size>=200){
				r = confregTimerr <2.4;
			}else if(nn<MIN_NN){
				if(verbose)
					logger.info("Failed in condition 2: nn="+nn);
				return false;
			}else if(size<25){				
				if(m_med>4.0 || (m_med<3.0 && depth>100)){
					if(verbose)
						logger.info("Failed in condition 3.");
					return false;
				}
				r = confregTimerr <3.4;		
			}else if(size<50){
				if(m_med>5.0 || (m_med<3.5 && depth>100)){
					if(verbose)
						logger.info("Failed in condition 4.");
					return false;
				}
				r = confregTimerr <3.2;
			}else if(size<100){				
				r = confregTimerr <3.0;		
			}else if(size<200){				
				r = confregTimerr <2.6;
			}else
				;
			if(r== false && verbose)
				logger.info("Failed in condition 5, as confreg_timerr too big.");
			return r;
		}
	}
	
	/**
	 * Counts phases whose "net/sta" key is found in stn.sortedSta; the binary search requires that
	 * list in natural String order, and repeated keys in arr are counted each time.
	 */
	public int getOverlapStn(AutoLocStation stn){
		int count = 0;
		for(RtsPhase p : arr){
			String ns = p.getNetCode()+"/"+p.getStationCode();
			int idx = Collections.binarySearch(stn.sortedSta, ns);
			if(idx >= 0) count++;
		}
		return count;
	}
	
	public void checkConsistentMagnitudes() {
	}
	
	/**
	 * Returns the first pick with this id, or null.
	 */
	public RtsPick findRtsPick(String pckId){
		for(RtsPick p : this.pcks){
			if(p.id.equals(pckId))
				return p;
		}		
		return null;
	}

	/**
	 * Returns the first phase with this id, or null; requires arr non-null.
	 */
	public RtsPhase findRtsPhase(String pckId){
		for(RtsPhase p : this.arr){
			if(p.id.equals(pckId))
				return p;
		}		
		return null;
	}	

	/**
	 * Candidates must contain the id both as a pick and as a phase; among several, a single pass
	 * replaces the current best whenever compare_origin_quality scores the challenger higher.
	 */
	public static RtsOrigin findBestOrigin(Collection<RtsOrigin> c, String pckId){
		List<RtsOrigin> list = new LinkedList<RtsOrigin>();

		for(RtsOrigin orig:c){
			RtsPick pck = orig.findRtsPick(pckId);
			RtsPhase phs = orig.findRtsPhase(pckId);
			if(pck!=null && phs!=null)
				list.add(orig);
		}

		if(list.size()==0) return null;
		if(list.size()==1) return list.get(0);

		RtsOrigin bestOrig = list.get(0);
		for(RtsOrigin ro:list){
			double dx = bestOrig.compare_origin_quality(ro);
			if(dx > 0.)
				bestOrig = ro;
		}

		return bestOrig;
	}

	/**
	 * Orders trial origins by pick count, most first; ties are broken by an amplitude weight from
	 * the picks' amp_max, computed on the first tie and cached in amp_wt (-1 means not yet
	 * computed), larger weight first.
	 */
	public static List<RtsOrigin> sort_trial_origins(List<RtsOrigin> trial_origins) {
		List<RtsOrigin> new_trial_origins = new LinkedList<RtsOrigin>();
		final class RankedOrigin implements Comparable<RankedOrigin>{
			public int len;
			public double amp_wt=-1.0;
			public RtsOrigin org;
			public RankedOrigin(int len, double amp_wt, RtsOrigin org) {
				super();
				this.len = len;
				this.amp_wt = amp_wt;
				this.org = org;
			}
			public int compareTo(RankedOrigin o) {
				if(len > o.len)
					return -1;
				else if(len < o.len)
					return  1;
				else{
					if(amp_wt < 0){
						amp_wt = 0;
						for(RtsPick td : org.pcks)
							if(td.amp_max != null)
								amp_wt = Math.log(td.amp_max);
					}

					if(o.amp_wt < 0){
						o.amp_wt = 0;
						for(RtsPick td : o.org.pcks)
							if(td.amp_max != null)
								o.amp_wt = Math.log(td.amp_max);
					}
					// signum cast to int yields -1, 0 or 1; Collections.sort is stable, so origins
					// still tied keep their input order.
					return (int)Math.signum(o.amp_wt - amp_wt);
				}
			}			
		}

		List<RankedOrigin> _lst = new LinkedList<RankedOrigin>();
		for(RtsOrigin org : trial_origins)
			_lst.add(new RankedOrigin(org.pcks.size(), -1.0, org));

		Collections.sort(_lst);

		for(RankedOrigin e : _lst)
			new_trial_origins.add(e.org);

		return  new_trial_origins;
	}	

	/**
	 * For each used phase, takes the first pick from the same station and stores mb from
	 * amp_mb/peri_mb (only when amp_mb > 0) and mB from the broadband amplitude, choosing the
	 * depth < 80 km formulas or the deeper ones. Distance is passed in degrees.
	 */
	private void compute_magnitude_mb() {
		for(RtsPhase p: arr){
			if(!p.used) continue;	
			RtsPick ftd = null;
			String net_sta = p.getNetCode()+"/"+p.getStationCode(); 
			for(RtsPick td : pcks){
				if(net_sta.equals(td.getChannelLocator().getNetCode()+"/"+td.getChannelLocator().getStationCode())){
					ftd = td;
					break;
				}
			}

			final double dist = p.getDistance()/111.19;

			if(ftd.amp_mb != null && ftd.peri_mb != null){
				if(ftd.amp_mb > 0){
					double _mb = 0;
					if(depth<80f)
						_mb = Magnitude.compute_gfz_mb(ftd.amp_mb,ftd.peri_mb, dist, depth);
					else
						_mb = Magnitude.compute_mb(ftd.amp_mb,ftd.peri_mb, dist, depth);
					
					// A NaN magnitude is not stored, but its amplitude and period are still
					// recorded.
					if(!Double.isNaN(_mb)){
						mag_mb.put(net_sta, _mb);
						p.setMagVal((float)_mb);
						p.setMagName("mb");
					}
					
					amp_mb.put(net_sta, ftd.amp_mb.doubleValue());
					per_mb.put(net_sta, ftd.peri_mb.doubleValue());
				}
			}
			
			if(ftd.amp_mb_bb != null){
				double _mb = 0;
				if(depth<80f)
					_mb = Magnitude.compute_gfz_mb_fromVelocity(ftd.amp_mb_bb, dist, depth);
				else
					_mb = Magnitude.compute_mb_fromVelocity(ftd.amp_mb_bb, dist, depth); //mB
				
				if(!Double.isNaN(_mb)){
					mag_mB.put(net_sta, _mb);
					// The phase's displayed magnitude is overwritten by each later successful
					// type, so with compute_magnitudes' order it ends as the last of mb, mB, ML
					// and Mwp that succeeded.
					p.setMagVal((float)_mb);
					p.setMagName("mB(BB)");
				}
				
				amp_mB.put(net_sta, ftd.amp_mb_bb.doubleValue());
			}
		}
	}

	private void compute_magnitude_ml() {
		// The magnitude implementation is chosen by MagnitudeFactory.
		MagnitudeInf cm = MagnitudeFactory.newMagnitude();

		for(RtsPhase p: arr){
			if(!p.used) continue;	
			RtsPick ftd = null;
			String net_sta = p.getNetCode()+"/"+p.getStationCode(); 
			for(RtsPick td : pcks){
				if(net_sta.equals(td.getChannelLocator().getNetCode()+"/"+td.getChannelLocator().getStationCode())){
					ftd = td;
					break;
				}
			}

			// ML gets the distance in km, unlike mb and Mwp, which get degrees; the station name
			// passed uses "net.sta" while the tables keep "net/sta".
			final double dist = p.getDistance();
			if(ftd.amp_ml != null) {
				String ns = p.getNetCode()+"."+p.getStationCode();
				double _ml = cm.getML(ftd.amp_ml, dist, ns);
				if(!Double.isNaN(_ml)){
					mag_ml.put(net_sta, _ml);
					p.setMagVal((float)_ml);
					p.setMagName("ML");
				}
				amp_ml.put(net_sta, ftd.amp_ml.doubleValue());
			}
		}
	}

	private void compute_magnitude_mwp_tsuboi() {
		for(RtsPhase p: arr){
			if(!p.used) continue;	
			RtsPick ftd = null;
			String net_sta = p.getNetCode()+"/"+p.getStationCode(); 
			for(RtsPick td : pcks){
				if(net_sta.equals(td.getChannelLocator().getNetCode()+"/"+td.getChannelLocator().getStationCode())){
					ftd = td;
					break;
				}
			}

			final double dist = p.getDistance();
			if(ftd.amp_mwp_tsuboi != null) {
				// Mwp is computed from the pick's amplitude and the distance in degrees.
				double _mwp = MwTsuboi.computeMwp(ftd.amp_mwp_tsuboi, dist/111.19);
				if(!Double.isNaN(_mwp)){
					mag_mwp_tsuboi.put(net_sta, _mwp);
					p.setMagVal((float)_mwp);
					p.setMagName("Mwp");
				}
				amp_mwp_tsuboi.put(net_sta, ftd.amp_mwp_tsuboi.doubleValue());
			}
		}
	}

	@Override
	public int compareTo(RtsOrigin o) {
		// Orders by origin time, oldest first.
		return this.originTime.compareTo(o.originTime);
	}

	public double getStdResi() {
		// Uses every phase in arr, used or not, so unused phases still affect the quality score
		// and isGood's spread limit.
		double[] resi = new double[arr.size()];
		int i=0;
		for(RtsPhase p: arr)
			resi[i++] = p.getResi();
		
		return ArrayMath.standardDeviation(resi);
	}

	/**
	 * Matches station code and network code and returns the first such phase, or null.
	 */
	public RtsPhase getSameStationPhase(RtsPick pck){
		for(RtsPhase rp:arr){
			if(rp.getStationCode().equals(pck.getChannelLocator().getStationCode()))
				if(rp.getNetCode().equals(pck.getChannelLocator().getNetCode()))
					return rp;
		}
		return null;
	}

	/**
	 * Same station match as getSameStationPhase, searched in pcks.
	 */
	public RtsPick getSameStationPick(RtsPick pck){
		for(RtsPick rp:pcks){
			if(rp.getChannelLocator().getStationCode().equals(pck.getChannelLocator().getStationCode()))
				if(rp.getChannelLocator().getNetCode().equals(pck.getChannelLocator().getNetCode()))
					return rp;
		}
		return null;
	}	

	public boolean isContainPhase(String phaseId){
		// Only phases with used set count; a null arr gives false.
		if(arr == null) return false;
		for(RtsPhase p:arr)
			if(p.used && p.id.equals(phaseId))
				return true;
		return false;
	}

	/* getter setter */
	public float getLat() {
		return lat;
	}
	/**
	 * These getter/setter pairs define the bean properties that BeanUtils.copyProperties reads and
	 * writes in update and updatePick, so a field without a pair would not be copied.
	 */
	public void setLat(float lat) {
		this.lat = lat;
	}
	public float getLon() {
		return lon;
	}
	public void setLon(float lon) {
		this.lon = lon;
	}
	public float getDepth() {
		return depth;
	}
	public void setDepth(float depth) {
		this.depth = depth;
	}
	public Date getOriginTime() {
		return originTime;
	}
	public void setOriginTime(Date originTime) {
		this.originTime = originTime;
	}
	public float getRms_res() {
		return rms_res;
	}
	public void setRms_res(float rms_res) {
		this.rms_res = rms_res;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public float getConfreg_majaxi() {
		return confreg_majaxi;
	}

	public void setConfreg_majaxi(float confreg_majaxi) {
		this.confreg_majaxi = confreg_majaxi;
	}

	public float getConfreg_semmaj() {
		return confreg_semmaj;
	}

	public void setConfreg_semmaj(float confreg_semmaj) {
		this.confreg_semmaj = confreg_semmaj;
	}

	public float getConfreg_semmin() {
		return confreg_semmin;
	}

	public void setConfreg_semmin(float confreg_semmin) {
		this.confreg_semmin = confreg_semmin;
	}

	public float getConfreg_timerr() {
		return confreg_timerr;
	}

	public void setConfreg_timerr(float confreg_timerr) {
		this.confreg_timerr = confreg_timerr;
	}

	public boolean isBad() {
		return bad;
	}

	public void setBad(boolean bad) {
		this.bad = bad;
	}

	public Date getDetectedTime() {
		return detectedTime;
	}

	public void setDetectedTime(Date detectedTime) {
		this.detectedTime = detectedTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Hashtable<String, Double> getAmp_mb() {
		return amp_mb;
	}

	public void setAmp_mb(Hashtable<String, Double> amp_mb) {
		this.amp_mb = amp_mb;
	}

	public Hashtable<String, Double> getAmp_ml() {
		return amp_ml;
	}

	public void setAmp_ml(Hashtable<String, Double> amp_ml) {
		this.amp_ml = amp_ml;
	}

	public List<RtsPhase> getArr() {
		return arr;
	}

	public void setArr(List<RtsPhase> arr) {
		this.arr = arr;
	}

	public List<RtsPick> getAssociations() {
		return associations;
	}

	public void setAssociations(List<RtsPick> associations) {
		this.associations = associations;
	}

	public float getDep_err() {
		return dep_err;
	}

	public void setDep_err(float dep_err) {
		this.dep_err = dep_err;
	}

	public float getLat_err() {
		return lat_err;
	}

	public void setLat_err(float lat_err) {
		this.lat_err = lat_err;
	}

	public float getLon_err() {
		return lon_err;
	}

	public void setLon_err(float lon_err) {
		this.lon_err = lon_err;
	}

	public double getM_med() {
		return m_med;
	}

	public void setM_med(double m_med) {
		this.m_med = m_med;
	}

	public int getM_nst() {
		return m_nst;
	}

	public void setM_nst(int m_nst) {
		this.m_nst = m_nst;
	}

	public Hashtable<String, Double> getMag_mb() {
		return mag_mb;
	}

	public void setMag_mb(Hashtable<String, Double> mag_mb) {
		this.mag_mb = mag_mb;
	}

	public Hashtable<String, Double> getMag_mB() {
		return mag_mB;
	}

	public void setMag_mB(Hashtable<String, Double> mag_mB) {
		this.mag_mB = mag_mB;
	}

	public Hashtable<String, Double> getMag_ml() {
		return mag_ml;
	}

	public void setMag_ml(Hashtable<String, Double> mag_ml) {
		this.mag_ml = mag_ml;
	}

	public double getMb_avg() {
		return mb_avg;
	}

	public void setMb_avg(double mb_avg) {
		this.mb_avg = mb_avg;
	}

	/**
	 * The bean introspector keeps the name MB_avg (two leading capitals), distinct from mb_avg, so
	 * both averages are copied as separate properties.
	 */
	public double getMB_avg() {
		return mB_avg;
	}

	public void setMB_avg(double mb_avg) {
		this.mB_avg = mb_avg;
	}

	public int getMb_nst() {
		return mb_nst;
	}

	public void setMb_nst(int mb_nst) {
		this.mb_nst = mb_nst;
	}

	public int getMB_nst() {
		return mB_nst;
	}

	public void setMB_nst(int mb_nst) {
		this.mB_nst = mb_nst;
	}

	public String getMd5hash() {
		return md5hash;
	}

	public void setMd5hash(String md5hash) {
		this.md5hash = md5hash;
	}

	public double getMl_avg() {
		return ml_avg;
	}

	public void setMl_avg(double ml_avg) {
		this.ml_avg = ml_avg;
	}

	public int getMl_nst() {
		return ml_nst;
	}

	public void setMl_nst(int ml_nst) {
		this.ml_nst = ml_nst;
	}

	public List<RtsPick> getPcks() {
		return pcks;
	}

	public void setPcks(List<RtsPick> pcks) {
		this.pcks = pcks;
	}

	public Hashtable<String, Double> getPer_mb() {
		return per_mb;
	}

	public void setPer_mb(Hashtable<String, Double> per_mb) {
		this.per_mb = per_mb;
	}

	public float getTime_err() {
		return time_err;
	}

	public void setTime_err(float time_err) {
		this.time_err = time_err;
	}

	public float getMax_azimuth_gap() {
		return max_azimuth_gap;
	}

	public void setMax_azimuth_gap(float max_azimuth_gap) {
		this.max_azimuth_gap = max_azimuth_gap;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getFeNum() {
		return feNum;
	}

	public void setFeNum(int feNum) {
		this.feNum = feNum;
	}

	public Hashtable<String, Double> getAmp_mB() {
		return amp_mB;
	}

	public void setAmp_mB(Hashtable<String, Double> amp_mB) {
		this.amp_mB = amp_mB;
	}

	public Hashtable<String, Double> getMag_mwp_tsuboi() {
		return mag_mwp_tsuboi;
	}

	public void setMag_mwp_tsuboi(Hashtable<String, Double> mag_mwp_tsuboi) {
		this.mag_mwp_tsuboi = mag_mwp_tsuboi;
	}

	public Hashtable<String, Double> getAmp_mwp_tsuboi() {
		return amp_mwp_tsuboi;
	}

	public void setAmp_mwp_tsuboi(Hashtable<String, Double> amp_mwp_tsuboi) {
		this.amp_mwp_tsuboi = amp_mwp_tsuboi;
	}

	public double getMwp_tsuboi_avg() {
		return mwp_tsuboi_avg;
	}

	public void setMwp_tsuboi_avg(double mwp_tsuboi_avg) {
		this.mwp_tsuboi_avg = mwp_tsuboi_avg;
	}

	public int getMwp_tsuboi_nst() {
		return mwp_tsuboi_nst;
	}

	public void setMwp_tsuboi_nst(int mwp_tsuboi_nst) {
		this.mwp_tsuboi_nst = mwp_tsuboi_nst;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public double getPostActionTime() {
		return postActionTime;
	}

	/**
	 * update restores this value after the bean copy, because this setter would otherwise let
	 * org1's timer replace the current one.
	 */
	public void setPostActionTime(double postActionTime) {
		this.postActionTime = postActionTime;
	}

}
