/*
 * Polls a shared-memory table of SIZE fixed-size station readings once a second, retires repeated
 * and stale readings by zeroing their flag word, and copies the live ones into parallel
 * per-reading arrays. processTrigger keeps readings that have at least two neighbours close in
 * distance and P arrival time. When that cluster has four or more stations and has grown since the
 * last pass, it locates the event with locaeq and estimates Mtc, Mpd and predicted PGV from Tc and
 * Pd. Results are appended to daily and monthly files under the log directory and sent through
 * EWarnMessageLocalClient. max_sta carries the cluster size between passes, and a shrinking
 * cluster zeroes the flag of every slot.
 */
package cn.org.ralrivel.rts.ewarn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import posix.CPtr;
import posix.SharedMem;

public class WeavePicker implements Runnable{
	static Logger logger = Logger.getLogger("WeavePicker");
	/**
	 * Both the number of shared-memory slots and the capacity of every per-reading and per-station
	 * array.
	 */
	private static final int SIZE = 1000;
	/**
	 * The parallel arrays xla through sta are filled from index 0 on each polling pass, and
	 * processTrigger reads only indices below ntrigger.
	 */
	private double[] xla = new double[SIZE];
	private double[] xlo = new double[SIZE];
	private double[] parr = new double[SIZE];
	private double[] tc = new double[SIZE];
	private double[] pd = new double[SIZE];
	private double[] pa = new double[SIZE];
	private double[] pv = new double[SIZE];
	private double[] activetime = new double[SIZE];
	private String[] sta = new String[SIZE];
	private int ntrigger = 0;
	/**
	 * Defaults: a 20 s arrival-time window, a 100 km distance window (delaz returns km) and a 45 s
	 * maximum gap between a reading's P time and the current time.
	 */
	private double trig_tm_win = 20.0;
	private double trig_dis_win = 100.0;
	private double active_parr_win = 45.0;
	/**
	 * Largest cluster size already reported in the current sequence; 0 means nothing has been
	 * reported yet.
	 */
	private int max_sta = 0;
	int event_count = 0;
	double max_sta_time = 0.0;
	
	private EWarnMessageLocalClient ewMsgClient;
	private static SharedMem shm = null;
	static{
		try {
			// One record of Picker.sizePeew bytes per slot. If creation throws, only a warning is
			// logged and shm stays null.
			shm = new SharedMem(Picker.WU_KEY, Picker.sizePeew * SIZE, 0x380);
			logger.info("Share Memory No. " + shm.getId());
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Rebuilds a double from 8 bytes in native byte order, so it matches a value written by native
	 * code at that offset.
	 */
	private double getDouble(final CPtr cptr, int off){
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.nativeOrder());
		for(int i=0; i<8; i++){
			bb.put(cptr.getByte(off++));
		}
		bb.flip();
		return bb.getDouble();
	}
	
	/**
	 * The read order must match the native record: int flag, int dummy, the name bytes, then nine
	 * doubles. run0's fixed offsets (name at 8, P at 40, Pd at 64) follow from this layout with an
	 * 8-byte name.
	 */
	private Picker.PEEW getPEEW(final CPtr cptr, int off){
		Picker.PEEW peew = new Picker.PEEW();
		ByteBuffer bb = ByteBuffer.allocate(Picker.sizePeew);
		bb.order(ByteOrder.nativeOrder());
		for(int i=0; i<Picker.sizePeew; i++){
			bb.put(cptr.getByte(off++));
		}
		bb.flip();
		
		peew.flag = bb.getInt();
		peew.dummy = bb.getInt();
		bb.get(peew.staName);
		peew.lat = bb.getDouble();
		peew.lon = bb.getDouble();
		peew.alt = bb.getDouble();
		peew.P = bb.getDouble();
		peew.Pa = bb.getDouble();
		peew.Pv = bb.getDouble();
		peew.Pd = bb.getDouble();
		peew.Tc = bb.getDouble();
		peew.report_time = bb.getDouble();
		return peew;
	}
	
	private String getSta(final CPtr cptr, int off){
		byte buf[] = new byte[8];
		cptr.copyOut(off, buf, 0, 8);
		// trim drops trailing padding, including NUL bytes, so padded names compare equal to
		// unpadded ones.
		return new String(buf).trim();
	}
	
	/**
	 * Any exception from run0 ends the polling loop for good; it is only logged.
	 */
	public void run(){
		try{
			run0();
		}catch (Exception ex){
			logger.warn(ex.getMessage(), ex);
		}
	}
	
	private void run0() throws Exception{

		List<Picker.PEEW> peewList = new LinkedList<Picker.PEEW>();
		List<String> staList = new LinkedList<String>();
		
		double last_parr = 0.0;
		// Attached once; each pass reads the live segment, so slots written by another process
		// between passes are seen.
		CPtr cptr = shm.attach();
		while(true){
			int j =0;
			int off_i = 0;
			for (int i = 0; i < SIZE; i++) {
				off_i = i * Picker.sizePeew;
				// Flag 1 marks a slot that holds a reading; writing 0 retires it for this pass and
				// all later ones.
				int flag_i = cptr.getCInt(off_i);
				if (flag_i == 1) {//have data
					j++;
					double P_i = getDouble(cptr, off_i+40);
					if (last_parr < P_i) last_parr = P_i;

					for (int k = i + 1; k < SIZE; k++) {
						int off_k = k * Picker.sizePeew;
						int flag_k = cptr.getCInt(off_k);
						double P_k = getDouble(cptr, off_k+40);
						
						String sta_i = getSta(cptr, off_i+8);
						String sta_k = getSta(cptr, off_k+8);
						// Two slots count as repeats when they have the same station name, both
						// are flagged, and their P times differ by less than 1 s.
						if (sta_i.equals(sta_k) && flag_k == 1
								&& Math.abs(P_i - P_k) < 1.0) {

							double Pd_i = getDouble(cptr, off_i+64);
							double Pd_k = getDouble(cptr, off_k+64);
							// The reading with a positive Pd is kept; if both Pd are zero, i is
							// kept; if both are positive, neither is cleared and only the log line
							// is written.
							if (Pd_i > 0.0 && Pd_k == 0.0) {
								cptr.setCInt(off_k, 0);
							} else if (Pd_i == 0.0 && Pd_k > 0.0) {
								cptr.setCInt(off_i, 0);
							} else if (Pd_i == 0.0 && Pd_k == 0.0) {
								cptr.setCInt(off_k, 0);
							}
							logger.info(String.format("Removing repeating station %s %d %d", 
									sta_i, flag_i, flag_k)); 
						}
					}
				}
			}
			if (j > 0){
				
				if (logger.isDebugEnabled()) logger.debug("How many data? " + j);
				// last_parr is reused as the current wall-clock time in seconds, so the maximum P
				// time found above is discarded.
				last_parr = System.currentTimeMillis() / 1000.0;
				for (int i = 0; i < SIZE; i++) {
					off_i = i * Picker.sizePeew;
					int flag_i = cptr.getCInt(off_i);
					double P_i = getDouble(cptr, off_i+40);
					if (flag_i == 1 && logger.isDebugEnabled()){
						logger.debug(String.format("Data number %4d, Time delay %f", i, last_parr - P_i));
					}
				}
				for (int i = 0; i < SIZE; i++) {
					off_i = i * Picker.sizePeew;
					int flag_i = cptr.getCInt(off_i);
					double P_i = getDouble(cptr, off_i+40);
					// With the default 45 s window, a reading whose P time is 50 s before now is
					// retired; so is one more than 45 s in the future.
					if (flag_i == 1 && Math.abs(last_parr - P_i) > active_parr_win) {
						cptr.setCInt(off_i, 0);
					}
				}

				// Reset so the arrays are refilled from index 0 and hold only this pass's
				// readings.
				ntrigger = 0;
				
				logger.info("\n");
				for (int i = 0; i < SIZE; i++) {
					off_i = i * Picker.sizePeew;
					int flag_i = cptr.getCInt(off_i);
					if (flag_i == 1) {//have data
						Picker.PEEW peew = getPEEW(cptr, off_i);
						peewList.add(peew);
					}
					// Sorting happens before the name check, so the sort order decides which
					// reading of a station survives: the first one in the list.
					Collections.sort(peewList);
					Iterator<Picker.PEEW> it = peewList.iterator();
					while(it.hasNext()){
						Picker.PEEW peew = it.next();
						String sta = new String(peew.staName).trim();
						if (staList.contains(sta)) it.remove();
						else staList.add(sta);
					}
					
					// Copies each kept reading into the parallel arrays at position ntrigger.
					for(Picker.PEEW peew : peewList){

						logger.info(peew);

						xla[ntrigger] = peew.lat;
						xlo[ntrigger] = peew.lon;
						parr[ntrigger] = peew.P;
						tc[ntrigger] = peew.Tc;
						pd[ntrigger] = peew.Pd;
						pa[ntrigger] = peew.Pa;
						pv[ntrigger] = peew.Pv;
						sta[ntrigger] = new String(peew.staName).trim();
						activetime[ntrigger] = peew.report_time;
						ntrigger = ntrigger + 1;
					}
				}

				// Emptied so the next pass starts with no carried-over readings or names.
				peewList.clear();
				staList.clear();
				
				// Needs at least four readings, the same minimum cluster size processTrigger
				// requires.
				if (ntrigger > 3) {
					processTrigger();
				}
			}
			
			Thread.sleep(1000);
		}
	}
	
	/**
	 * Clusters the readings in the arrays, reports only when the cluster grows, locates the event,
	 * computes magnitudes and PGV, and writes the event file, the catalog and the message.
	 */
	public void processTrigger() throws IOException{
		double[] xxla = new double[SIZE];
		double[] xxlo = new double[SIZE];
		double[] pparr = new double[SIZE];
		double[] pperr = new double[SIZE];
		double first_parr = 0.0;
		String first_stn = "";

		int[] trigger = new int[SIZE];
		int vsn_trigger = 0;
		int vsn_use[] = new int[SIZE];
		int i, j, k;
		vsn_trigger = 0;
		for (i = 0; i < ntrigger; i++) {
			k = 0;
			for (j = 0; j < ntrigger; j++) {
				// Counts neighbours of reading i. For example, a station with two others within
				// 100 km whose P times differ by under 20 s gets k=2 and joins the cluster.
				if(i != j && delaz(xla[i], xlo[i], xla[j], xlo[j]) < trig_dis_win
					&& Math.abs(parr[i] - parr[j]) < trig_tm_win) {
					k++;
				}
			}
			
			if (k > 1) {
				// vsn_use is indexed by reading, while xxla, xxlo, pparr and trigger are packed by
				// cluster position; trigger maps each position back to its reading index.
				trigger[vsn_trigger] = i;
				xxla[vsn_trigger] = xla[i];
				xxlo[vsn_trigger] = xlo[i];
				pparr[vsn_trigger] = parr[i];
				vsn_use[i] = 1;
				vsn_trigger = vsn_trigger + 1;
				// A first_parr of 0.0 means not yet set; after that it tracks the earliest P time
				// in the cluster and its station.
				if (first_parr == 0.0) {
					first_parr = parr[i];
					first_stn = sta[i];
				} else if (first_parr > parr[i]) {
					first_parr = parr[i];
					first_stn = sta[i];
				}
			} else {
				vsn_use[i] = 0;
			}
		}
		// A cluster of fewer than four resets max_sta, so the next qualifying cluster is reported
		// from scratch.
		if (vsn_trigger < 4) {
			max_sta = 0;
			max_sta_time = 0.0;
			return;
		}
		double t_now = System.currentTimeMillis() / 1000.0;
		// Equal size means this cluster was already reported, so return. A larger size is recorded
		// and reported. A smaller size zeroes every shared-memory flag and resets the counters.
		if (vsn_trigger == max_sta) {
			return;
		} else if (vsn_trigger > max_sta) {
			max_sta = vsn_trigger;
			max_sta_time = t_now;
		} else if (vsn_trigger < max_sta){
			try {
				CPtr cptr = shm.attach();
				for (i = 0; i < SIZE; i++) {
					int off_i = i * Picker.sizePeew;
					cptr.setCInt(off_i, 0);
				}
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
			max_sta = 0;
			max_sta_time = 0.0;
			vsn_trigger = 0;
			return;
		}

		if (vsn_trigger > 3) {

			double event_la = 0.0;
			double event_lo = 0.0;
			double mtc = 0.0;
			double pPgv = 0.0;
			int ntc = 0;
			logger.info("VSN trigger: " + vsn_trigger);
			mtc = 0.0;
			pPgv = 0.0;
			ntc = 0;
			for (i = 0; i < ntrigger; i++) {
				if (vsn_use[i] == 1) {
					event_la = event_la + xla[i];
					event_lo = event_lo + xlo[i];
					// Only readings with Pv above 0.001 and positive Tc and Pd feed the magnitude
					// and PGV averages.
					if (pv[i] > 0.001 && tc[i] > 0.0 && pd[i] > 0.0) {
						ntc++;
						mtc = mtc + tc[i];
						pPgv = pPgv + pd[i];
					}
				}
			}
			if (ntc > 2) {
				// Needs at least three usable readings. Example: a mean Tc of 1.0 s gives Mtc
				// 5.787, and a mean Pd of 1.0 gives a PGV of 10^1.659, about 45.6.
				mtc = 3.373 * Math.log10(mtc / (1.0 * ntc)) + 5.787;
				pPgv = Math.pow(10.0, 0.953 * Math.log10(pPgv / (1.0 * ntc)) + 1.659);
			} else {
				mtc = 0.0;
				pPgv = 0.0;
			}
			
			double tp = first_parr;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date p = new Date((long)(tp * 1000));
			// The name comes from the calendar date of the first P arrival in the default time
			// zone, and the file is opened for append.
			String fname = sdf.format(p) + "_evts.txt";
			PrintWriter pw = new PrintWriter(new FileOutputStream(new File("log", fname), true));
			String buf = String.format("\n\nFirst station %2$s P arrive %1$tF %1$tT.%1$tL", p, first_stn);
			pw.println(buf);
			logger.info(buf);
			// The centroid is the plain mean of the clustered stations' coordinates, taken before
			// any station is dropped.
			event_la = event_la / (1.0 * vsn_trigger);
			event_lo = event_lo / (1.0 * vsn_trigger);
			pw.printf("Reporting time         %1$tF %1$tT.%1$tL\n", new Date());
			pw.printf("Centroid of stations, Lat.= %9.5f, Long.= %10.5f, Mtc= %5.2f, Predicted averaged PGV= %10.3f\n", event_la, event_lo, mtc, pPgv);
			logger.info(String.format("Reporting time         %1$tF %1$tT.%1$tL", new Date()));
			logger.info(String.format("Centroid of stations, Lat.= %9.5f, Long.= %10.5f, Mtc= %5.2f, Predicted averaged PGV= %10.3f", event_la, event_lo, mtc, pPgv));
			EPIC e = new EPIC();
			e.Q = 0;
			locaeq(xxla, xxlo, pparr, pperr, vsn_trigger, e);
			logger.info(String.format("Initial location Lat.= %9.5f, Long.= %10.5f, perr=%.2f", e.xla0, e.xlo0, e.averr));

			// While more than four stations remain and the mean residual is above 0.8 s, drops one
			// station and relocates. This stops when no residual exceeds 2 s.
			while (vsn_trigger > 4 && e.averr > 0.8) {
				double dis = 0.0;
				int badPhaIdx = -1;
				e.Q = 0;
				for (i = 0; i < vsn_trigger; i++) {
					// Because a later match overwrites an earlier one, the index chosen is the
					// last position whose residual magnitude exceeds 2 s.
					if (Math.abs(pperr[i]) > 2.0) {
						dis = Math.abs(pperr[i]);
						badPhaIdx = i;
					}
				}
				if (badPhaIdx > -1) {
					logger.info(String.format("Remove max pperr station: %s, %.2f", sta[trigger[badPhaIdx]], pperr[badPhaIdx]));

					// Removes a station by moving the last entry into its place and shrinking the
					// count, so the packed order changes. locaeq then recomputes pperr for the new
					// order.
					xxla[badPhaIdx] = xxla[vsn_trigger-1];
					xxlo[badPhaIdx] = xxlo[vsn_trigger-1];
					pparr[badPhaIdx] = pparr[vsn_trigger-1];
					trigger[badPhaIdx] = trigger[vsn_trigger-1];
					vsn_trigger--;

					locaeq(xxla, xxlo, pparr, pperr, vsn_trigger, e);
				} else {
					break;
				}
			}

			// A poor fit is a negative Q, a mean residual above 3 s or a depth over 80 km. It gets
			// only a station table in the event file, with no message or catalog entry.
			if (e.Q < 0 || e.averr > 3.0 || e.depth0 > 80.0) {
				pw.printf("Poor location of this triggering: %d,  %f\n", e.Q, e.averr);
				logger.info(String.format("Poor location of this triggering: %d,  %f\n", e.Q, e.averr));

				// Exchange sort of cluster positions by P time; pperr is swapped with trigger so
				// each residual stays with its station.
				for (i = 0; i < vsn_trigger - 1; i++) {
					for (j = i + 1; j < vsn_trigger; j++) {
						if (parr[trigger[i]] > parr[trigger[j]]) {
							double tmp = pperr[i];
							pperr[i] = pperr[j];
							pperr[j] = tmp;
							k = trigger[i];
							trigger[i] = trigger[j];
							trigger[j] = k;
						}
					}
				}
				for (i = 0; i < vsn_trigger; i++) {
					k = trigger[i];
					tp = parr[k];
					p = new Date((long)(tp * 1000));
					Date ap = new Date((long)(activetime[k] * 1000));
					double tmp =  activetime[k] - parr[k];
					pw.printf("%s %9.5f %10.5f %tF %tT.%tL ", sta[k], xla[k], xlo[k], p, p, p);
					pw.printf("%7.4f %12.8f %12.8f %tF %tT.%tL %9.3f %7.4f\n", tc[k], pd[k], pv[k], ap, ap, ap, tmp, pperr[i]);
					logger.info(String.format("%s %9.5f %10.5f %tF %tT.%tL %7.4f %12.8f %12.8f %tF %tT.%tL %9.3f %7.4f",
							sta[k], xla[k], xlo[k], p, p, p, tc[k], pd[k], pv[k], ap, ap, ap, tmp, pperr[i]));
				}
				pw.close();
				return;
			}

			double pPgd = 0.0;
			ntc = 0;
			j = 0;
			int L = 0;
			mtc = 0.0;
			pPgv = 0.0;
			for (i = 0; i < vsn_trigger; i++){
				k = trigger[i];
				// Mpd uses only stations with positive Pd and a residual under 3 s.
				if (pd[k] > 0.0 && Math.abs(pperr[i]) < 3.0) {
					double dis = delaz(xla[k], xlo[k], e.xla0, e.xlo0);
					// Distance is hypocentral. Example: with Pd=1 and R=10 km, the term is
					// 4.748+0+1.883=6.631, and two such stations give Mpd 6.631+0.2=6.831.
					pPgd = pPgd + 4.748 + 1.371 * Math.log10(pd[k]) +
					 1.883 * Math.log10(Math.sqrt(e.depth0 * e.depth0 + dis * dis + 0.000001));
					ntc ++;
					if (pv[k] > 0.001 && tc[k] > 0.0 && pd[k] > 0.0){
						j++;
						mtc = mtc + tc[k];
						// The revised PGV averages Pd only over stations within 30 km of the
						// epicentre and needs at least two of them.
						if (dis < 30.0) {
							L++;
							pPgv = pPgv + pd[k];
						}
					}
				}
			}
			if (ntc > 1) {
				pPgd = pPgd / (1.0 * ntc);
				pPgd = pPgd + 0.2;
			} else {
				pPgd = 0.0;
			}

			if (j > 1) {
				mtc = 3.373 * Math.log10(mtc / (1.0 * j)) + 5.787;
			} else {
				mtc = 0.0;
			}
			if (L > 1) {
				pPgv = Math.pow(10.0, 0.953 * Math.log10(pPgv / (1.0 * L)) + 1.659);
			} else {
				pPgv = 0.0;
			}

			tp = e.time0;
			Date otime = new Date((long)(tp*1000));
			pw.printf("Event origin time      %1$tF %1$tT.%1$tL \n", otime);
			pw.printf("Epicenter Lat.= %9.5f, Long.= %10.5f, Depth=%6.2f km, Mpd= %5.2f, Averaged travel residuals=%6.3f sec\n",
					e.xla0, e.xlo0, e.depth0, pPgd, e.averr);
			pw.printf("Revised Mtc= %5.2f, Revised predicted averaged PGV= %10.3f cm/sec\n", mtc, pPgv);
			pw.printf("Station Latitude Longitude   Parrival             Tc(sec)    Pd(cm)     Pv(cm/sec)     ReportTime          ReportTime-Parrival(sec)  Travel_Residuals\n");

			// The same arrival-time sort as above, so the table and the message list stations in P
			// order.
			for (i = 0; i < vsn_trigger - 1; i++) {
				for (j = i + 1; j < vsn_trigger; j++) {
					if (parr[trigger[i]] > parr[trigger[j]]) {
						double tmp = pperr[i];
						pperr[i] = pperr[j];
						pperr[j] = tmp;
						k = trigger[i];
						trigger[i] = trigger[j];
						trigger[j] = k;
					}
				}
			}
			for (i = 0; i < vsn_trigger; i++) {
				k = trigger[i];
				tp = parr[k];
				p = new Date((long)(tp * 1000));
				double tmp =  activetime[k] - parr[k];
				pw.printf("%s %9.5f %10.5f %tF %tT.%tL ", sta[k], xla[k], xlo[k], p, p, p);
				tp = activetime[k];
				p = new Date((long)(tp * 1000));
				pw.printf("%7.4f %12.8f %12.8f %tF %tT.%tL %9.3f %7.4f\n", tc[k], pd[k], pv[k], p, p, p, tmp, pperr[i]);
			}
			
			EWarnMessage ewMsg = new EWarnMessage();
			ewMsg.origin = e.time0;
			ewMsg.elat = e.xla0;
			ewMsg.elon = e.xlo0;
			ewMsg.edep = e.depth0;
			ewMsg.mpd = pPgd;
			ewMsg.mtc = mtc;
			ewMsg.pgv = pPgv;
			ewMsg.averr = e.averr;
			ewMsg.reportTime = System.currentTimeMillis() / 1000.0;
			ewMsg.nsta = vsn_trigger;
			EWarnMessage.StationMsg staMsg[] = new EWarnMessage.StationMsg[vsn_trigger];
			
			for (i = 0; i < vsn_trigger; i++) {
				k = trigger[i];
				staMsg[i] = new EWarnMessage.StationMsg();
				staMsg[i].sta = sta[k];
				staMsg[i].slat = xla[k];
				staMsg[i].slon = xlo[k];
				staMsg[i].parrival = parr[k];
				staMsg[i].tc = tc[k];
				staMsg[i].pd = pd[k];
				staMsg[i].pv = pv[k];
				// pperr is indexed by trigger position, not by station index
				staMsg[i].pperr = pperr[i];
				staMsg[i].reportTime = activetime[k];
			}
			ewMsg.stationMsg = staMsg;
			logger.info(ewMsg);

			// Sending happens before the catalog line is written; a failed send is logged inside
			// sendMsg, so the catalog is still written.
			sendMsg(ewMsg);

			writeCatalog(ewMsg);
			pw.close();
		}
	}
			
	
	/**
	 * Appends one line per event to a monthly file named from the origin time. The line holds the
	 * report delay (reportTime minus origin, in seconds), the station count and the mean residual.
	 */
	private void writeCatalog(final EWarnMessage ewMsg) throws IOException{
		Date p = new Date((long)(ewMsg.origin * 1000));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		String cataName = "eewcata" + sdf.format(p) + ".txt";
		PrintWriter pw = new PrintWriter(new FileOutputStream(new File("log", cataName), true));
		pw.printf("%1$tY %1$tm %1$td %1$tH %1$tM %1$tS.%1$tL %2$9.5f %3$10.5f %4$5.1f %5$3.1f %6$3.1f %7$.1f %8$d %9$.2f\n", 
				new Date((long)(ewMsg.origin*1000)), ewMsg.elat, ewMsg.elon, ewMsg.edep, ewMsg.mpd,
				ewMsg.mtc, ewMsg.reportTime - ewMsg.origin, ewMsg.nsta, ewMsg.averr);
		pw.close();
	}
	
	/**
	 * The client is created on first use and reused. An IOException from creation or sending is
	 * logged and not rethrown.
	 */
	private void sendMsg(final EWarnMessage ewMsg){
		try{
			if (ewMsgClient == null){
				ewMsgClient = new EWarnMessageLocalClient();
			}
			ewMsgClient.send(ewMsg);
		}catch(IOException ioEx){
			logger.warn(ioEx.getCause(), ioEx);
		}
	}
	
	/**
	 * Location result: latitude, longitude, depth in km, origin time in epoch seconds, a quality
	 * count Q and the mean absolute residual averr in seconds.
	 */
	public static class EPIC
	{
		double xla0;
		double xlo0;
		double depth0;
		double time0;
		int Q;
		double averr;
		
	}


	/**
	 * Weighted iterative least-squares location from P arrivals: 15 passes, each predicting travel
	 * times in a linear-gradient velocity model and solving a damped 4x4 system for corrections in
	 * longitude, latitude, depth and origin time. perr receives the final residuals by cluster
	 * position.
	 */
	private void locaeq(final double[] xla, final double[] xlo,
			final double[] parr, double[] perr, int nsta, EPIC e) {
		double t_ini, x_ini, y_ini, z_ini;
		double dlat, dlon;

		double[][] x = new double[4][SIZE];
		double[] y = new double[4];
		double[][] b = new double[4][4];
		double[][] a = new double[4][4];
		double[] c = new double[4];
		double[] wei = new double[SIZE];
		double[] trv = new double[SIZE];
		double[] dist = new double[SIZE];

		double v0 = 5.75;
		double vg = 0.013;

		double dis = 0.0;
		double errsum = 0.0;
		int iq = 0;
		double avwt = 0.0;
		double sum2 = 0.0;
		double z0 = 5.0;

		double ave_parr = 0.0;
		for (int i = 0; i < nsta; i++) {
			ave_parr = ave_parr + parr[i] / (1.0 * nsta);
			wei[i] = 1.0;
		}
		int j = 0;
		double t0 = 0.0;
		double x0 = 0.0;
		double y0 = 0.0;
		for (int i = 0; i < nsta; i++) {
			// The start point is the mean of stations arriving more than 3 s before the average
			// arrival, with t0 set 2 s before their mean time.
			if (parr[i] < ave_parr - 3.0) {
				t0 = t0 + parr[i];
				x0 = x0 + xlo[i];
				y0 = y0 + xla[i];
				j++;
			}
		}
		// With no such early stations, it starts from station 0 and moves to any earlier-arriving
		// station, placing the guess 0.01 degree off it and 2 s before its arrival.
		if (j <= 0) {
			z0 = 5.0;
			t0 = parr[0];
			x0 = xlo[0];
			y0 = xla[0];
			for (int i = 0; i < nsta; i++) {
				wei[i] = 1.0;
				if (parr[i] < t0) {
					t0 = parr[i] - 2.0;
					x0 = xlo[i] + 0.01;
					y0 = xla[i] + 0.01;
				}
			}
		} else {
			t0 = t0 / (1.0 * j) - 2.0;
			x0 = x0 / (1.0 * j);
			y0 = y0 / (1.0 * j);
		}
		t_ini = t0;
		x_ini = x0;
		y_ini = y0;
		z_ini = z0;
		// Kilometres per degree of latitude and longitude near the start point, used to convert
		// between degrees and km.
		dlat = delaz(y0 - 0.5, x0, y0 + 0.5, x0);
		dlon = delaz(y0, x0 - 0.5, y0, x0 + 0.5);
		for (int itr = 0; itr < 15; itr++) {
			errsum = 0.0;
			// Velocity is v0 + vg*z; a deeper source switches to the faster, steeper model.
			if (z0 < 30.0) {
				v0 = 5.75;
				vg = 0.013;
			} else {
				v0 = 6.5;
				vg = 0.023;
			}
			for (int i = 0; i < nsta; i++) {
				dis = Math.sqrt((xla[i] - y0) * dlat * (xla[i] - y0) * dlat
						+ (xlo[i] - x0) * dlon * (xlo[i] - x0) * dlon + 0.000000001);
				// (xc, zc) is the centre of the circular ray through the source at depth z0 and
				// the station; zc is the depth where v0 + vg*z would reach zero.
				double xc = (dis * dis - 2.0 * v0 / vg * z0 - z0 * z0) / 2.0 / dis;
				double zc = -1.0 * v0 / vg;
				double ang1 = Math.atan((z0 - zc) / (xc));
				if (ang1 < 0.0) ang1 = ang1 + Math.PI;
				ang1 = Math.PI - ang1;
				double ang2 = Math.atan((-1.0 * zc) / (dis - xc));
				double ptime = -1.0 / vg
						* Math.log(Math.abs(Math.tan(ang2 / 2.0) / Math.tan(ang1 / 2.0)));

				// Rows 0 to 2 are partial derivatives of predicted arrival with respect to source
				// longitude, latitude (both in km) and depth, using the velocity at the source;
				// row 3 is the origin-time derivative.
				x[3][i] = 1.0;
				x[0][i] = -1.0 * Math.sin(ang1) / (v0 + vg * z0)
						* ((xlo[i] - x0) * dlon / dis);
				x[1][i] = -1.0 * Math.sin(ang1) / (v0 + vg * z0)
						* ((xla[i] - y0) * dlat / dis);
				x[2][i] = Math.cos(ang1) / (v0 + vg * z0);
				trv[i] = ptime;
				dist[i] = dis;
				perr[i] = parr[i] - t0 - ptime;
				errsum = errsum + Math.abs(perr[i]);
				wei[i] = wt(dist[i], perr[i], itr);
			}
			errsum = errsum / (1.0 * nsta);

			avwt = 0.0;
			sum2 = 0.0;
			for (int i = 0; i < nsta; i++) {
				avwt = avwt + wei[i];
				sum2 = sum2 + perr[i] * wei[i];
			}
			// Before solving, shifts the origin time by the weighted mean residual, then
			// recomputes residuals and weights from it.
			if (avwt > 0.0) {
				sum2 = sum2 / (avwt);
				t0 = t0 + sum2;
			}
			avwt = 0.0;
			sum2 = 0.0;

			for (int i = 0; i < 4; i++) {
				y[i] = 0.0;
				for (int j1 = 0; j1 < 4; j1++) {
					b[i][j1] = 0.0;
				}
			}
			for (int i = 0; i < nsta; i++) {
				perr[i] = parr[i] - t0 - trv[i];
				wei[i] = wt(dist[i], perr[i], itr);
				avwt = avwt + wei[i];
				sum2 = sum2 + perr[i] * perr[i] * wei[i];
				for (int j1 = 0; j1 < 4; j1++) {
					y[j1] = y[j1] + x[j1][i] * perr[i] * wei[i];
				}
				for (int j1 = 0; j1 < 4; j1++) {
					for (int k = 0; k < 4; k++) {
						b[j1][k] = b[j1][k] + x[j1][i] * x[k][i] * wei[i];
					}
				}
			}
			// Normalising by the mean weight scales both sides of the system alike, so the
			// solution is unchanged.
			avwt = avwt / (1.0 * nsta);
			sum2 = sum2 / avwt;
			for (int i = 0; i < 4; i++) {
				y[i] = y[i] / avwt;
				for (int j1 = 0; j1 < 4; j1++) {
					b[i][j1] = b[i][j1] / avwt;
				}
			}
			for (int i = 0; i < 4; i++) {
				for (int j1 = 0; j1 < 4; j1++) {
					a[i][j1] = b[i][j1];
				}
				// The small diagonal damping makes the first pivot in matinv strictly positive and
				// keeps the system from being exactly singular.
				a[i][i] = b[i][i] + 0.00001;
			}
			matinv(a, 4);
			for (int i1 = 0; i1 < 4; i1++) {
				sum2 = 0.0;
				for (int k = 0; k < 4; k++) {
					sum2 = sum2 + a[i1][k] * y[k];
				}
				c[i1] = sum2;
			}
			// c[0] and c[1] are in km, so dividing by km per degree gives the step in degrees.
			x0 = x0 + c[0] / dlon;
			y0 = y0 + c[1] / dlat;
			z0 = z0 + c[2];
			t0 = t0 + c[3];
			// Each pass adds up to 2 to iq, for a small step and a mean residual under 1 s, and
			// the reset below subtracts 1, so Q ranges from -15 to 30.
			if (Math.abs(c[0]) + Math.abs(c[1]) + Math.abs(c[2]) + Math.abs(c[3]) < 10.0)
				iq++;
			if (errsum < 1.0) iq++;
			// Depth is capped at 400 km, and a negative depth is reflected to positive.
			if (z0 > 400.0) z0 = 400.0;
			if (z0 < 0.0) z0 = Math.abs(z0);
			// A run-away solution (origin time more than 60 s from the start, or mean residual
			// above 6 s) restarts from the initial guess.
			if (Math.abs(t0 - t_ini) > 60.0 || errsum > 6.0) {
				t0 = t_ini;
				x0 = x_ini;
				y0 = y_ini;
				z0 = z_ini;
				iq--;
			}
		}
		e.xla0 = y0;
		e.xlo0 = x0;
		e.depth0 = z0;
		e.time0 = t0;
		e.Q = iq;
		// errsum is the mean absolute residual measured before the last origin-time shift and
		// correction.
		e.averr = errsum;
	}

	/**
	 * Distance weight is 1 up to 100 km, then 500/(9*dist-400), giving 0.1 at 600 km. The residual
	 * factor (1/(1+|res|))^2 gives 0.25 at a 1 s residual.
	 */
	double wt(double dist, double res, int iter) {
		double xnear = 100.0;
		double xfar = 600.0;
		double tres = 1.0;
		double xwt = 1.0;
		if (dist > xnear) {
			xwt = xwt * (xfar - xnear) / (9.0 * dist + xfar - 10.0 * xnear);
		}
		xwt = xwt
				* (tres / (tres + Math.abs(res)))
				* (tres / (tres + Math.abs(res)));
		return xwt;
	}

	/**
	 * Inverts the symmetric n x n matrix a in place by n pivoting sweeps on a[0][0], then a sign
	 * flip and a mirror of the upper triangle. v holds 4 entries, so n must stay at most 5.
	 */
	void matinv(double[][] a, int n) {
		double pivot, yy;
		double[] v = new double[4];
		int i, j;
		int nm1 = n - 1;

		for (int k = 0; k < n; k++) {
			pivot = 1.0 / a[0][0];
			for (i = 1; i < n; i++) {
				v[i - 1] = a[0][i];
			}
			for (i = 0; i < nm1; i++) {
				yy = (-1.0) * v[i] * pivot;
				a[i][n - 1] = yy;
				for (j = 0; j < nm1; j++) {
					a[i][j] = a[i + 1][j + 1] + v[j] * yy;
				}
			}
			a[n - 1][n - 1] = (-1.0) * pivot;
		}
		for (i = 0; i < n; i++) {
			for (j = 0; j < n; j++) {
				a[i][j] = (-1.0) * a[i][j];
			}
		}
		for (i = 1; i < n; i++) {
			for (j = 0; j <= i - 1; j++) {
				a[i][j] = a[j][i];
			}
		}
	}

	/**
	 * Flat-earth distance in km: a and b are km per arc-minute of longitude and latitude as
	 * polynomials in mean latitude. Example: at the equator, 1 degree of latitude gives
	 * 1.843404*60, about 110.6 km.
	 */
	private double delaz(double elat, double elon, double slat, double slon) {
		double delta;
		double avlat, a, b, dlat, dlon, dx, dy;
		avlat = 0.5 * (elat + slat);
		a = 1.840708 + avlat
				* (0.0015269 + avlat * (-0.00034 + avlat * 1.02337e-6));
		b = 1.843404 + avlat
				* (-6.93799e-5 + avlat * (8.79993e-6 + avlat * (-6.47527e-8)));
		dlat = slat - elat;
		dlon = slon - elon;
		dx = a * dlon * 60.0;
		dy = b * dlat * 60.0;
		delta = Math.sqrt(dx * dx + dy * dy);
		return delta;
	}

	/**
	 * @param trigTmWin the trig_tm_win to set
	 */
	public void setTrig_tm_win(double trigTmWin) {
		trig_tm_win = trigTmWin;
	}

	/**
	 * @param trigDisWin the trig_dis_win to set
	 */
	public void setTrig_dis_win(double trigDisWin) {
		trig_dis_win = trigDisWin;
	}

	/**
	 * @param activeParrWin the active_parr_win to set
	 */
	public void setActive_parr_win(double activeParrWin) {
		active_parr_win = activeParrWin;
	}
	
	/**
	 * Runs the polling loop on the calling thread, which blocks until run0 throws.
	 */
	public static void main(String[] args) throws Exception {
		WeavePicker weavePicker = new WeavePicker();
		weavePicker.run();
	}
}
