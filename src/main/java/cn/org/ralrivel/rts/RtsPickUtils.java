/*
 * Turns a text file of picks into Phase objects. readPick reads one block of key=value lines,
 * ended by a blank line, into an RtsPick, parsing times with one shared pattern. buildPhases calls
 * it until it returns null, keeps picks whose onset falls inside an optional window, and copies
 * onset, phase name, channel codes and SNR into each Phase. The SimpleDateFormat is a shared
 * static and that class is not thread-safe, so these methods must not run on several threads at
 * once.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.Phase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RtsPickUtils {

	static Logger logger = Logger.getLogger(RtsPickUtils.class);
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private RtsPickUtils() {
	}

	public static Vector<Phase> buildPhases(String fn, Long beg, Long end) {
		Vector<Phase> vec = new Vector<Phase>(8192);
		// Keyed by pick id, so a later block with the same id replaces the earlier Phase. Output
		// order is the Hashtable's, not the file's.
		Hashtable<String, Phase> tbl = new Hashtable<String, Phase>(8192);

		try {
			BufferedReader in = new BufferedReader(new FileReader(fn));
			RtsPick pck = null;
			// readPick returns null once end of file ends a block, so the file's last block is
			// read only if a blank line follows it.
			while ((pck = readPick(in)) != null) {
				// Both bounds are inclusive, and a null bound leaves that side open. With beg 1000
				// and end 2000, picks with on 1000 or on 2000 are both kept.
				if ((beg == null || pck.on >= beg) && 
						(end == null || end >= pck.on)) {
					Phase ph = new Phase();
					ph.setPhaseTime(new Date(pck.on));
					ph.setPhaseName(pck.pha);
					ChannelLocator cl = pck.getChannelLocator();
					ph.setNetCode(cl.getNetCode());
					ph.setStationCode(cl.getStationCode());
					ph.setLocId(cl.getLocID());
					ph.setChanCode(cl.getChanCode());
					ph.setRecType(1);
					ph.setPhaType(0);
					ph.setBackAzimuth(-99999.0F);
					ph.setSnr(pck.getSnr());
					tbl.put(pck.id, ph);
				}
			}
		} catch (IOException ex) {
			// Phases gathered before the I/O error are still returned.
			logger.warn(ex.getMessage(),ex);
		}

		vec.addAll(tbl.values());
		return vec;
	}

	/**
	 * A blank line right after another ends an empty block, which gives a pick with only its
	 * default fields.
	 */
	public static RtsPick readPick(BufferedReader in) throws IOException {
		RtsPick pck = new RtsPick();
		String line = null;
		StringTokenizer st = null;
		while ((line=in.readLine()) != null && line.trim().length() != 0) {
			// Every non-blank line must hold a key, then '=' and its value, which may be empty. A
			// value is cut at any further '='.
			st = new StringTokenizer(line, "=\r\n");
			String k = st.nextToken().trim();
			String v = st.hasMoreTokens() ? st.nextToken().trim() : "";
			// A bad value only logs and skips that key; later lines of the same block are still
			// read.
			try {
				if (k.equals("id")) {
					pck.id = v;
					// The locator is parsed from the id after its first 24 characters. An id
					// shorter than that throws here, which leaves id set but no locator.
					pck.setChannelLocator(ChannelLocator.parse(v.substring(24)));
				}else if (k.equals("online")) {
					pck.online = Integer.parseInt(v);
				}else if (k.equals("on")) {
					pck.on = sdf.parse(v).getTime();
				}else if (k.equals("off")) {
					// Stored in seconds: a parsed time of 1500 ms becomes 1.5.
					pck.off = sdf.parse(v).getTime() / 1000.0;
				}else if (k.equals("time_max")) {
					pck.time_max = sdf.parse(v).getTime();
				}else if (k.equals("amp_max")) {
					pck.amp_max = Double.parseDouble(v);
				}else if (k.equals("time_mb")) {
					pck.time_mb = sdf.parse(v).getTime();
				}else if (k.equals("peri_mb")) {
					pck.peri_mb = Double.parseDouble(v);
					
					// 当周期小于0.8时，周期全部设置为0.8
					if (pck.peri_mb != null && pck.peri_mb < 0.8) {
						pck.peri_mb = 0.8;
					}
				}else if (k.equals("amp_mb")) {
					pck.amp_mb = Double.parseDouble(v);
				}else if (k.equals("time_mB")) {
					// The file's "mB" keys fill the *_mb_bb fields, matching the labels toString
					// writes.
					pck.time_mb_bb = sdf.parse(v).getTime();
				}else if (k.equals("amp_mB")) {
					pck.amp_mb_bb = Double.parseDouble(v);
				}else if (k.equals("time_ml")) {
					pck.time_ml = sdf.parse(v).getTime();
				}else if (k.equals("amp_ml")) {
					pck.amp_ml = Double.parseDouble(v);
				}else if (k.equals("time_mwp_nishimae")) {
					pck.time_mwp_nishimae = sdf.parse(v).getTime();
				}else if (k.equals("amp_mwp_nishimae")) {
					pck.amp_mwp_nishimae = Double.parseDouble(v);
				}else if (k.equals("time_mwp_tsuboi")) {
					pck.time_mwp_tsuboi = sdf.parse(v).getTime();
				}else if (k.equals("amp_mwp_tsuboi")) {
					pck.amp_mwp_tsuboi = Double.parseDouble(v);
				}else if (k.equals("time_ms")) {
					pck.time_ms = sdf.parse(v).getTime();
				}else if (k.equals("amp_ms")) {
					pck.amp_ms = Double.parseDouble(v);
				}else if (k.equals("peri_ms")) {
					pck.peri_ms = Double.parseDouble(v);
				}else if (k.equals("time_mtc")) {
					pck.time_mtc = sdf.parse(v).getTime();
				}else if (k.equals("amp_mtc")) {
					pck.amp_mtc = Double.parseDouble(v);
				}else if (k.equals("time_mpd")) {
					pck.time_mpd = sdf.parse(v).getTime();
				}else if (k.equals("amp_mpd")) {
					pck.amp_mpd = Double.parseDouble(v);
				}else if (k.equals("sm")) {
					// The vel_max, acc_max and dis_max keys and their times write into this
					// object, so they need an "sm" line earlier in the block. Without one, rtsSM
					// is null and the value is logged and dropped.
					pck.rtsSM = new RtsSM();
					pck.rtsSM.sm = Integer.parseInt(v);
				}else if (k.equals("vel_max")) {
					pck.rtsSM.vel_max = Double.parseDouble(v);
				}else if (k.equals("time_vel_max")) {
					pck.rtsSM.time_vel_max = sdf.parse(v).getTime() / 1000.0;
				}else if (k.equals("acc_max")) {
					pck.rtsSM.acc_max = Double.parseDouble(v);
				}else if (k.equals("time_acc_max")) {
					pck.rtsSM.time_acc_max = sdf.parse(v).getTime() / 1000.0;
				}else if (k.equals("dis_max")) {
					pck.rtsSM.dis_max = Double.parseDouble(v);
				}else if (k.equals("time_dis_max")) {
					pck.rtsSM.time_dis_max = sdf.parse(v).getTime() / 1000.0;
				}else if (k.equals("freqBand")) {
					pck.freqBand = v;
				}else if (k.equals("timestamp")) {
					pck.timestamp = sdf.parse(v).getTime() / 1000.0;
				}
			}catch (Exception ex) {
				logger.warn("problem parse: " + line);
				logger.warn(ex.getMessage(),ex);
			}
		}

		// A null line means end of file came before any blank line, and the partly read pick is
		// discarded.
		if (line != null) {
			return pck;
		}else {
			return null;
		}
	}
}
