package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.convert.SphereUtil;
import cn.org.ralrivel.jopens.wfpool.ArchiveWaveClient;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.seis.location.TTLayeredSpace;
import cn.org.ralrivel.signal.cfft99.PrepFFT;
import cn.org.ralrivel.signal.seismograph.GMAnalyzer;
import cn.org.ralrivel.signal.seismograph.IntFilter;
import cn.org.ralrivel.signal.seismograph.SeisFilter;
import cn.org.ralrivel.signal.seismograph.Transfer;
import cn.org.ralrivel.signal.seismograph.WAFilter;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.netlib.util.doubleW;

public class GM{
	static Logger logger = Logger.getLogger(GM.class);

	static public class SCNLPAR implements Comparable<SCNLPAR>{
		public String			sta;		/* station name			*/
		public String 			comp;		/* channel name			*/
		public String 			net;		/* network code			*/
		public String 			loc;		/* location code		*/
		public double 			fTaper[] = new double[4];	
									/* 4 frequencies that switch	*
			    						the taper on and off; fT[0]	*
			    						and fT[3] are the low and	*
			    						high frequencies at which	*
			    						the taper is zero, fT[1]	*
			    						and fT[2] are the low and	*
			    						high frequencies at which	*
			    						the taper is one 		*/
		public double 			clipLimit;	/* amplitude beyond which	*
			    						data will be considered	*
			    						"potentially clipped"	*/
		public double 			taperTime;	/* passed to gma(), sets a *
			    						maximum time over which a *
			    						taper will be applied if *
			    						a data gap occurs 		*/
		
		@Override
		public int compareTo(SCNLPAR o) {
			// This order must match the sort of GMParams.pSCNLPar for the binary search in
			// addCompToEvent; all four codes must be non-null.
			int rc = sta.compareTo(o.sta);
			if (rc == 0){
				rc = comp.compareTo(o.comp);
				if (rc == 0){
					rc = net.compareTo(o.net);
					if (rc == 0){
						rc = loc.compareTo(o.loc);
					}
				}
			}
			return rc;
		}
	}

	static public class STA implements Comparable<STA>{
		public String			 	sta;		/* station name			*/
		public String 			net;		/* network code			*/
		public double 			lat;		/* station latitude		*/
		public double 			lon;		/* station longitude		*/
		public double 			dist;		/* epicentral distance	*/
		public double 			p_est;		/* estimated P-wave arrival	*/
		public double 			s_est;		/* estimated S-wave arrival	*/
		public COMP1			comp;		/* component data list		*/
		
		@Override
		public int compareTo(STA o) {
			// Orders stations by distance. signum keeps differences below 1 from truncating to 0;
			// for example, 3.2 against 3.9 gives -1.
			return (int)Math.signum(dist-o.dist);
		}
	}

	static public class COMP1{
		public COMP1 			next;		/* pointer to next 2-chan comp. */
		public String 			n2;		/* 2-chan component name	*/
		/**
		 * Indexed by GM_E, GM_N and GM_Z; a slot whose name is null is unused.
		 */
		public COMP3				c3[] = new COMP3[3];
		
		public COMP1(){
			for (int i=0; i<3; i++) 
				c3[i] = new COMP3();
		}
	}

	static public class COMP3{
		public String			name;		/* channel name			*/
		public String 			loc;		/* location code		*/
		public double 			peakWinStart;
									/* peak value search window 
			    						start time			*/
		public double 			peakWinEnd;	/* window end time		*/
		/**
		 * Bits come from GAP.GM_BAD_CLIP, GM_BAD_GAP and GM_LOW_SNR; any set bit makes makeGM skip
		 * the channel.
		 */
		public int 			badBitmap;	/* keep track of what's bad	*/
		public SCNLPAR		pSCNLPar;	/* channel-specific parameters, or null */
	}

	/* maximum trace segment length, in seconds				*/
	public static final int MAX_TRACE_SEC = 600;

	/* maximum sampling rate in samples/sec					*/
	public static final int MAX_SAMPRATE = 200;

	public static final int GM_SM_LEN = 600;

	public static final int GM_E = 0; 
	public static final int GM_N = 1; 
	public static final int GM_Z = 2; 

    public static TTLayeredSpace ttls=new TTLayeredSpace();

// Response data
	public static Transfer.ResponseStruct	gScnPZ = new Transfer.ResponseStruct();	     /* | in	*/

// Data buffers

	public static DATABUF					gTrace = new DATABUF();    /* raw and processed traces		    | out*/
	public static double[]				gWorkFFT;        /* allocated work area for gma()	    | out*/

	public static SM_INFO					gSM = new SM_INFO();  /* Peak ground motion values for all channels	*/
	public static ArchiveWaveClient awc;
	/**
	 * Holds 16 Mini-SEED records of 512 bytes; mseedBuf takes one record at a time.
	 */
	public static ByteBuffer bb = ByteBuffer.allocate(8192);
	public static byte [] mseedBuf = new byte[512];

	public static class GAP{                		/**< gap record				*/
		public static final int GM_BAD_CLIP = 0x01;            /**< bitmask for use in COMP3.badBitmap	*/
		public static final int GM_BAD_GAP = 0x02;     	/**< bitmask for use in COMP3.badBitmap	*/
		public static final int GM_LOW_SNR = 0x04;             /**< ratio of peak signal to pre-event signal was
												less than supplied threshold	*/
		public double 			starttime;		/**< start time of gap		*/
		public double 			gapLen;	/**< length of gap in seconds	    */
		/**
		 * firstSamp to lastSamp is inclusive, and these slots count toward nRaw.
		 */
		public int 			firstSamp; 	/**< index of first sample in gap	    */
		public int 			lastSamp;	/**< index of last sample in gap	    */
		public GAP 		next;		/**< pointer to next gap			    */
	}

	/**
	 * Raw and processed traces, along with the gap list.
	 */
	public static class DATABUF{          	
	public static final int NSP = 3;
	public static final int NSD = 1;
	public static final double spectPer[] = {0.3, 1.0, 3.0};
	public static final double spectDamp[] = {0.05};
	
		public double[]				rawData;
		public double[]				procData;
		public double 			delta;
		public double 			starttime;
		public double 			endtime;
		/**
		 * nRaw counts samples including gap slots; lenRaw is the capacity of rawData.
		 */
		public int 				nRaw;
		public int 				lenRaw;
		public int 				nProc;
		/**
		 * lenProc is the length of one procData row; there are numProc rows.
		 */
		public int 				lenProc;
		public int 				numProc;
		public int 				padLen;
		public GAP				gapList;   /**< linked list of gaps starting with first	 */
		public int 				nGaps;          /**< number of valid gaps in gaplist	 */
	}

	private GM(){}
	
	// returns gm data with starttime and endtime for the trace specified
	public static int getTraceFromAWS(ChannelLocator cl, Date start, Date end, DATABUF trace) throws IOException{	
		GAP pGap = null;
		// Resets the counts and the gap list so this trace fills from index 0; the sample arrays
		// from initBufs are reused.
		cleanTrace (trace);
		awc.sendCommand(cl, start,end);
		int rc = -1;
		// The loop repeats only while receive returns 0. A -1 stops at once, and 2 or any other
		// code ends the loop after the bytes in hand are parsed. A continue jumps to the loop
		// test, so after a 2 with no bytes, reading stops.
		do{
			rc = awc.receive(bb);
			if(rc == -1) // error
				break;
			int limit = bb.position();
			// Only whole 512-byte Mini-SEED records are parsed. For example, 1300 buffered bytes
			// give len 1024, which is two records, and the compact below keeps the 276 leftover
			// bytes at the front for the next receive.
			int len = (limit / 512) * 512;
			if(rc == 2){ // truncated
				limit = bb.limit();
				len = bb.position();
				if(len == 0){
					bb.position(limit);
					continue;
				}
			}else if (rc == 0){ // still receiving
				if(len == 0)
					continue;
			}else{ // no more coming
				if(len == 0)
					break;
			}
			bb.flip();
			bb.limit(len);
			for(int n = 0; n < len / 512; n++){
				bb.get(mseedBuf);
				GenericMiniSeedRecord g;
				g = GenericMiniSeedRecord.buildMiniSeedRecord(mseedBuf);
				
				double srate = g.getSampleRate();
				long ms = g.getStartTime().getTime();
				// getTime is cut to whole seconds and the fraction is taken from getNanos, so the
				// sub-second part is counted once.
				ms = (ms/1000L)*1000L;
				double starttime = ms/1000.0+g.getStartTime().getNanos()/1000000000.0;
				long ed_ms = g.getEndTime().getTime();
				ed_ms = (ed_ms/1000L)*1000L;
				double endtime = ed_ms/1000.0+g.getEndTime().getNanos()/1000000000.0;
				if(trace.nRaw == 0){
					trace.delta = 1.0/g.getSampleRate();
					trace.starttime = starttime;
					trace.endtime = endtime;
					
					trace.nRaw = g.getNumSamples();
					int[] udata = g.getUData();
					for(int i = 0; i<udata.length; i++)
						trace.rawData[i] = udata[i];
				}else{
					// A record starting one sample period or more after the current end leaves a
					// gap, which fills the missing samples: with srate 100, an end of 10.00 and a
					// next start of 10.50, gapLen is 0.50 and lastSamp = nRaw + (int)49.5 = nRaw +
					// 49, 50 gap slots from firstSamp to lastSamp inclusive. The record is then
					// appended.
					if(trace.endtime + trace.delta <= starttime) { // have gap
						logger.warn(cl+" have gaps.");
						GAP newGap = new GAP();
						newGap.starttime = trace.endtime;
						newGap.gapLen = starttime-newGap.starttime;
						newGap.firstSamp = trace.nRaw;
						newGap.lastSamp = trace.nRaw+(int)(newGap.gapLen*srate-0.5);
						// pGap tracks the tail of the list, so gaps stay in time order for
						// prepTrace.
						if( trace.gapList == null)
							trace.gapList = newGap;
						else
							pGap.next = newGap;
						pGap = newGap;
						trace.nGaps++;
						// nRaw skips over the gap slots and endtime moves to the gap end, so
						// sample indices stay in step with time.
						trace.nRaw = newGap.lastSamp + 1;
						trace.endtime += newGap.gapLen;
					}
					// A record joins the trace when it starts within one sample period of the
					// current end. For example, with delta 0.01, an end of 10.000 and a next start
					// of 10.005, the record is appended. Samples beyond lenRaw are dropped. A
					// record starting more than one sample before the end is skipped.
					if( Math.abs(trace.endtime - starttime) < trace.delta) {
						trace.endtime = endtime;
						int[] udata = g.getUData();
						for(int i = 0; i<udata.length; i++)
							if(trace.nRaw <trace.lenRaw)
								trace.rawData[trace.nRaw++] = udata[i];
					}
				}
			}
			// Receiving is not completed, compact the buffer for further storage of bytes
			bb.limit(limit);
			bb.compact();
		}while(rc == 0);
		// Returns 1 when no samples arrived, so the caller skips the channel; returns 0 otherwise.
		if(trace.nRaw == 0)
			return 1;
		return 0;
	}
	
	/**
	 * Runs a stateful filter over the first len samples and returns the output in a new array of
	 * length len, so each call needs a freshly built filter.
	 */
	private static double[] filtGM(SeisFilter f, double[] in, int len, int sr){
		int IGNORE_LEN=8;
		// Before the real samples, the filter is fed the first sample 2 × 8 seconds' worth of
		// times (1600 calls at 100 samples/s), so its state settles at the trace's starting level.
		int nz = IGNORE_LEN*sr*2;
		double[] v = new double[len];
		// warm the filter up with the first sample
		for(int i = 0; i < nz; i++)
			f.filter(in[0]);
		for(int i = 0; i < v.length; i++)
			 v[i]=f.filter(in[i]);
		return v;
	}
	
	// Main function to calculate gm from aws
	public static int getGMFromAWS(GMEvent pEvt, GMParams pgmParams, DATABUF pTrace, SM_INFO pSMs, GMXmlUtil gmXmlUtil) throws IOException {
		int     		iNumChannelsProcessed = 0;
		int     		rc = 0;
		
		// A new client is made per event and stored in the static awc that getTraceFromAWS uses.
		awc = new ArchiveWaveClient(pgmParams.awsBaseURL);
		for(GMSiteMgr.Site s : GMSiteMgr.siteList){
			ChannelLocator cl = s.cl;
			STA[] ppSta = new STA[1];
			COMP3[] ppComp= new COMP3[1];
			rc = addCompToEvent (cl.getStationCode(), cl.getChanCode(), cl.getNetCode(), cl.getLocID(), pEvt, pgmParams, ppSta, ppComp );
			// A positive code (duplicate, unknown direction, too distant, unknown site, station
			// limit) skips the channel.
			if (rc < 0) {
				return -1;
			}
			else if (rc > 0) {
				continue;
			}
			else{
				STA pSta = ppSta[0];
				COMP3 pComp = ppComp[0];
				logger.info(String.format("Processing <%s.%s.%s.%s>",
					    pSta.sta, pComp.name, pSta.net, pComp.loc));
				
				
				EstPhaseArrivals (pSta, pEvt);
				
				double reqStarttime = GM.traceStartTime (pSta, pgmParams);
				double reqEndtime = GM.traceEndTime(pSta, pgmParams);
				// Epoch seconds are converted to milliseconds for Date.
				rc = getTraceFromAWS(cl, new Date((long)(reqStarttime*1000)), new Date((long)(reqEndtime*1000)), pTrace); 
				if(rc > 0){ //data not found
					continue;
				}
				// Special processing for alert channels
				if(cl.getChanCode().startsWith("LN")){
					// sm is the shared pSMs object, so fields not set in this branch keep their
					// values from earlier channels.
					SM_INFO sm = pSMs;
					sm.net = cl.getNetCode();
					sm.sta = cl.getStationCode();
					sm.comp = cl.getChanCode();
					sm.loc = cl.getLocID();
					sm.t = sm.tpgd = sm.tpgv = sm.tpga = pTrace.starttime;
					sm.qid = pEvt.eventId;
					sm.qauthor = pEvt.authorId;
					sm.talt = 0.0;
					sm.altcode = 0;
					sm.nrsa = 3;
					
					// Calculate pga, pgv and pgd
					GMSiteMgr.Site pSite = GMSiteMgr.findSite(sm.sta,
							sm.comp, sm.net, sm.loc);
					// A channel without a site entry is skipped and not counted.
					if(pSite==null)
						continue;
					double gain = pSite.gain;
					
					// The sample rate is taken as a whole number of samples per second; for
					// example, delta 0.01 gives 100.
					int sr = (int)(1.0/pTrace.delta);
					sm.pga = max(pTrace.rawData, 0, pTrace.nRaw)/gain;
					SeisFilter f; 
					f = new IntFilter(sr, 1.0, 0.998);
					double[] v = filtGM(f, pTrace.rawData, pTrace.nRaw, sr);
					sm.pgv = max(v, 0, v.length)/gain;
					f = new IntFilter(sr, 1.0, 0.998);
					double[] d = filtGM(f, v, v.length, sr);
					sm.pgd = max(d, 0, d.length)/gain;

					// Calculate rsa
					f = WAFilter.buildFilter("RST03", "LG", 1.0);
					double[] fv = filtGM(f, pTrace.rawData, pTrace.nRaw, sr);
					sm.rsa[0] = max(fv, 0, fv.length)/gain;
					f = WAFilter.buildFilter("RST10", "LG", 1.0);
					fv = filtGM(f, pTrace.rawData, pTrace.nRaw, sr);
					sm.rsa[1] = max(fv, 0, fv.length)/gain;
					f = WAFilter.buildFilter("RST30", "LG", 1.0);
					fv = filtGM(f, pTrace.rawData, pTrace.nRaw, sr);
					sm.rsa[2] = max(fv, 0, fv.length)/gain;
					logger.info(sm);

					gmXmlUtil.update(sm);
				}
				//添加地面加速度、速度、位移数据流的处理
				else if(cl.getChanCode().equals("LLZDisable")){
					SM_INFO[] sms = new SM_INFO[3];
					for(int i = 0; i < 3; i++){
						sms[i] = new SM_INFO();
						sms[i].net = cl.getNetCode();
						sms[i].sta = cl.getStationCode();
						sms[i].loc = cl.getLocID();
						sms[i].t = sms[i].tpgd = sms[i].tpgv = sms[i].tpga = pTrace.starttime;
						sms[i].qid = pEvt.eventId;
						sms[i].qauthor = pEvt.authorId;
						sms[i].talt = 0.0;
						sms[i].altcode = 0;
						sms[i].nrsa = 0;
					}
					sms[0].comp = "LLZ";
					sms[1].comp = "LLE";
					sms[2].comp = "LLN";
					// peak acceleration at samples 13-15, velocity at 16-18, displacement at 19-21
					double[] pAlert = pTrace.rawData;
					sms[0].pga = pAlert[13]/16.718000411987305;
					sms[1].pga = pAlert[14]/16.718000411987305;
					sms[2].pga = pAlert[15]/16.718000411987305;
					sms[0].pgv = pAlert[16]/1000.0;
					sms[1].pgv = pAlert[17]/1000.0;
					sms[2].pgv = pAlert[18]/1000.0;
					sms[0].pgd = pAlert[19]/1000.0;
					sms[1].pgd = pAlert[20]/1000.0;
					sms[2].pgd = pAlert[21]/1000.0;
					for(SM_INFO sm : sms){
						logger.info(sm);
						gmXmlUtil.update(sm);
					}
				}
				else{// Calculate GM by frequency transfers
					// prepTrace sets badBitmap, which makeGM checks, so it must run first.
					prepTrace (pTrace, pSta, pComp, pgmParams);
					
					rc = makeGM (pSta, pComp, pgmParams, pEvt, pTrace);
					// A positive code skips the channel; a negative one ends the whole run.
					if (rc > 0) {
						continue;
					}
					else if ( rc < 0 ) {
						return -1;
					}

					getPeakGM (pTrace, pComp, pSta, pEvt, pSMs);
					logger.info(pSMs);
					gmXmlUtil.update(pSMs);
					if(pgmParams.saveTrace){
						sacUtil.saveSACGMTraces (pTrace, pSta, pComp, pEvt, pgmParams, pSMs);
					}
				}
			}
			// Reached only for channels that no continue skipped.
			iNumChannelsProcessed++;
		}
		awc.quit();
		logger.info(String.format("Total process %d channels.",iNumChannelsProcessed));
		return 0;
	}

	/**
	 * Returns the largest absolute value in d[off] to d[off+len-1], or 0 for an empty range.
	 */
	private static double max(double[] d, int off, int len) {
		double max = 0;
		for(int i = off; i < off+len; i++){
			double absVal = Math.abs(d[i]);
			if(max < absVal)
				max = absVal;
		}
		return max;
	}

	/**
	 * Must run before any event. It sizes rawData to maxTrace samples and sizes the FFT areas from
	 * the length prepFFT returns.
	 */
	public static int	initBufs (GMParams gmParams)
	{
		int     nfft;
		int     reqLen;
		int		lenProcDim2;

		reqLen = gmParams.maxTrace;
		gTrace.rawData = new double[reqLen];
		gTrace.lenRaw = reqLen;
		
		PrepFFT.FACT[] pf = new PrepFFT.FACT[1];
		nfft = PrepFFT.prepFFT(reqLen,pf);
		// event processing is serialized, so a single FFT area is allocated.
		gTrace.numProc = 6;
		// procData holds numProc = 6 rows of lenProc = nfft + 2 values each. Rows 0 to 2 are
		// acceleration, velocity and displacement; rows 3 to 5 are the spectral rows read by
		// getPeakGM. For example, nfft 8192 gives lenProc 8194 and 49164 values in all.
		lenProcDim2 = nfft + 2;

		gTrace.procData = new double[gTrace.numProc * lenProcDim2];
		gTrace.lenProc = lenProcDim2;
		// allocate other arrays used in processing fixed
		nfft += 2;
		// Each spectrum array holds (nfft + 2) / 2 values, which is 4097 for nfft 8192.
		fAccR = new double[nfft / 2];
		fAccI = new double[nfft / 2];
		fIntR = new double[nfft / 2];
		fIntI = new double[nfft / 2];
		fPsaR = new double[nfft / 2];
		fPsaI = new double[nfft / 2];
		
		// allocate storage for gma's use during FFT
		gWorkFFT = new double[gTrace.numProc * lenProcDim2];
		
		if(gmParams.saveTrace){
			sacUtil = new SacUtil();
			sacUtil.initSACBuf(reqLen);
		}
		
		return( 0 );
	}
	
// Subfunctions
	//====================================================
    public static SacUtil sacUtil;

	public static double[] fAccR, fAccI, fIntR, fIntI, fPsaR, fPsaI;
	/* | work areas for gma()   */
	
    public static double  getStaDist( String sta, String comp, String net, String loc, //In
                    doubleW pLat, doubleW pLon, GMEvent pEvt )            //Out
                            
    {       
            // Returns -1 when the site is unknown; addCompToEvent treats any negative distance as
            // a failed lookup.
            double          r = -1.0;
        
            GMSiteMgr.Site pSite = GMSiteMgr.findSite(sta, comp, net, loc);
			if(pSite == null)
				return r;
                        
	    pLat.val = pSite.lat;
	    pLon.val = pSite.lon;
            
            r = SphereUtil.utmcal( pEvt.lat, pEvt.lon, pSite.lat, pSite.lon );
            return r;
    }
    
    public static void  EstPhaseArrivals( STA pSta, GMEvent pEvt )
    {
            int             i;
            int     nreg;
            TTLayeredSpace.TPHASE		treg[] = new TTLayeredSpace.TPHASE[4];
		
		for(i=0;i<treg.length;i++)
			treg[i] = new TTLayeredSpace.TPHASE();

            // All four treg entries must be allocated before t_region fills them. It returns 2 or
            // 4 phases, with P in entries 0 and 2 and S in entries 1 and 3.
            nreg = ttls.t_region( pSta.dist, pEvt.depth, treg );
            
            /* take the minimum Pn/Pg, Sn/Sg travel time as the estimate */

            /* depending on if it's a two leg or four leg path... */    
            if( nreg == 2 )  
            {       
                    pSta.p_est = treg[0].t;
                    pSta.s_est = treg[1].t;
            }
            else
            {       
                    pSta.p_est = treg[0].t < treg[2].t?treg[0].t:treg[2].t;
                    pSta.s_est = treg[1].t < treg[3].t?treg[1].t:treg[3].t;
            }
            
            if( logger.isDebugEnabled() )
            {       
                    logger.debug( String.format("Est P: %10.4f",treg[0].t) );
                    if( nreg == 2 )
                            logger.debug( "\n" );
                    else 
                            logger.debug( String.format("  (%10.4f)\n",treg[2].t) );
                    logger.debug( String.format("Est S: %10.4f",treg[1].t) );
                    if( nreg == 2 )
                            logger.debug( "\n" );
                    else 
                            logger.debug( String.format("  (%10.4f)\n",treg[3].t) );
            }
            
            // Travel times are relative to the origin; adding origin_time makes them absolute, in
            // the same epoch seconds as trace times.
            pSta.p_est += pEvt.origin_time;
            pSta.s_est += pEvt.origin_time;
    }
    
    /**
     * For example, with P at 20 s, S at 35 s, traceStart 10 and traceEnd 60, the request runs from
     * origin + 10 s to origin + 95 s.
     */
    public static double	traceStartTime( STA pSta, GMParams pgmParams )
    {
            return (pSta.p_est - pgmParams.traceStart);
    }
    
    public static double	traceEndTime( STA pSta, GMParams pgmParams )
    {
            return (pSta.s_est + pgmParams.traceEnd);
    }

    /**
     * The lead before S scales with S-P and never falls below peakSearchStartMin. For example, S-P
     * of 10 s, a factor of 0.5 and a 3 s minimum start the window 5 s before S.
     */
    public static double        peakSearchStart( STA pSta, GMParams pgmParams )
    {
            double start = pgmParams.peakSearchStart*(pSta.s_est - pSta.p_est);
            start = (start>pgmParams.peakSearchStartMin?start:pgmParams.peakSearchStartMin);
        
            return ( pSta.s_est - start );
    }
    
    /**
     * The same rule applies after S, using peakSearchEnd and peakSearchEndMin.
     */
    public static double	peakSearchEnd( STA pSta, GMParams pgmParams )
    {
            double end = pgmParams.peakSearchEnd*(pSta.s_est - pSta.p_est);
            end = (end>pgmParams.peakSearchEndMin?end:pgmParams.peakSearchEndMin);
        
            return ( pSta.s_est + end );
    }
    
// Make the gm
//====================================================
    public static int	makeGM( STA pSta, COMP3 pComp, GMParams pgmParams, //In
                    GMEvent pEvt, DATABUF pTrace )       //In,out
    {       
            // Returns 1 when prepTrace flagged the trace or the response file could not be read.
            // Returns -5 when the site is unknown, -1 when gma fails and 0 on success. The caller
            // ends the run on any negative value.
            double  taperFreqs[]  = {1.0,1.0,10.0,10.0};
                    /*  low and high frequency limits for giant pre-FFT taper       */
            double	tTaper; 
                    /* max length for applying giant pre-FFT taper to data gaps*/
            int     i;
            int				rc;

            /* traces flagged by prepTrace() are skipped */
            if( pComp.badBitmap != 0 )
                    return( 1 );

            rc=getRespPZ( pSta.sta, pComp.name, pSta.net, pComp.loc, pgmParams, pEvt );
            if( rc != 0){
		    logger.warn( String.format("makeGM: no response data"
                            + " for <%s.%s.%s.%s>; skipping", pSta.sta, pComp.name, pSta.net, pComp.loc) );
                    return( rc );
            }
            // Channel-specific taper corners and the gap taper time come from the SCNLPAR that
            // addCompToEvent attached.
            if( pComp.pSCNLPar != null)
            {
                    for( i=0; i<4; i++){
                            taperFreqs[i] = pComp.pSCNLPar.fTaper[i];
			     }
                    tTaper = pComp.pSCNLPar.taperTime;
            }
            else
            {  
                    // Without channel parameters, the taper rises from 0.05 to 0.1 Hz and falls
                    // from 90% to 100% of Nyquist; for example, delta 0.01 gives 45 and 50 Hz.
                    taperFreqs[0] = 0.05; /* in Hz */
                    taperFreqs[1] = 0.1; 
                    taperFreqs[3] = 0.5/pTrace.delta; 
                    taperFreqs[2] = 0.45/pTrace.delta; 
                    tTaper = 0.0;
            }
            
            int[] rpadLen = new int[1]; 
            int[] rnfft = new int[1];
            rpadLen[0]=-1;
            // gma fills the procData rows and returns the FFT length and pad length through the
            // one-element arrays.
            rc = GMAnalyzer.gma( pTrace.rawData, pTrace.nRaw, pTrace.delta, gScnPZ, 
                            taperFreqs, tTaper, rpadLen, rnfft, DATABUF.spectPer, DATABUF.NSP, 
                            DATABUF.spectDamp, DATABUF.NSD, pTrace.procData, pTrace.lenProc,
                            fAccR, fAccI, fIntR, fIntI, fPsaR, fPsaI, gWorkFFT );
                                        
            int nfft = rnfft[0];
            int padlen = rpadLen[0];
            
            if( rc < 0 )		
            {
                    switch(rc) {
                            case -1:
                            logger.warn("gma failed: out of memory\n");
                            return( -1 );
                            case -3:
                            logger.warn("gma failed: invalid arguments\n");
                            return( -1 );
                            case -4: 
                            logger.warn( 
                                            "gma failed: FFT error; nfft: " + nfft );
                            return( -1 );
                            default:
                            logger.warn("gma failed: unknown error " + rc);
                    }
            }
            
            /* shorten the trace to the part that fit into the FFT */
            if (nfft - padlen < pTrace.nRaw)
            {
                    // For example, nRaw 10000, nfft 8192 and padlen 192 keep 8000 samples and pull
                    // endtime back by 2000 × delta.
                    pTrace.endtime -= (pTrace.nRaw - (nfft - padlen)) * pTrace.delta;
                    pTrace.nProc = nfft - padlen;
            }
            else
                    pTrace.nProc = pTrace.nRaw;

    /* there's probably a padded area on the end of the trace */
            pTrace.padLen = padlen;

            return( 0 );

    }
    
    /**
     * Minimal QC of a trace: sets the peak-search window, flags gaps inside
     * it, removes the mean (computed outside of gaps), flags possible
     * clipping and compares the signal in the peak-search window with the
     * pre-event signal.
     * 
	 *  @param[in,out]  pTrace    - trace to check and detrend
	 *  @param[in]      pSta	  - station struct with estimated phase times
	 *  @param[in,out]  pComp	  - component struct; peak window and badBitmap are set
	 *  @param[in]      pgmParams - program parameters
     */
    public static void prepTrace(DATABUF pTrace, STA pSta, COMP3 pComp, GMParams pgmParams)
    {       
            double  mean;
            double	dMax, clipLimit;
            double  dMin;
            int     i;
            int     npoints;
            double	preP;
            double	postP;
            int     iStart;
            int     iEnd;
            double	gapEnd;
            GAP	pGap;

        /* begin by setting the clip level. if we have channel-specific user-defined
         * data for it, use it. otherwise, the default magic value is 7550000 */
            clipLimit = 7550000.0; 

            if(  pComp.pSCNLPar != null)
            {
                    clipLimit = pComp.pSCNLPar.clipLimit;
            }
                
            pComp.peakWinStart = peakSearchStart( pSta, pgmParams );
            pComp.peakWinEnd   = peakSearchEnd  ( pSta, pgmParams );
            
            pGap  = pTrace.gapList;
            i     = 0;
            npoints = 0;
            mean  = 0.0;
            dMax  = -4000000.0;  /* start with unattainable values */
            dMin  =  4000000.0;
            // Each pass sums the samples before the next gap, stopping short of firstSamp - 1,
            // then jumps past lastSamp; the last pass runs to nRaw. The sample just before each
            // gap is therefore left out of the mean and the clip test.
            do{ /* Sum up mean             */
                    if (pGap == null)
                            iEnd = pTrace.nRaw;
                    else
                    {  
                            iEnd = pGap.firstSamp - 1;
                            gapEnd= pGap.starttime + (pGap.lastSamp - pGap.firstSamp + 1) * pTrace.delta;
                            
                            // A gap counts when it starts inside the peak window, ends inside it,
                            // or spans it entirely.
                            if( (pGap.starttime >= pComp.peakWinStart && pGap.starttime <= pComp.peakWinEnd)
                                || (gapEnd >= pComp.peakWinStart && gapEnd <= pComp.peakWinEnd)
                                || (pGap.starttime < pComp.peakWinStart && gapEnd > pComp.peakWinEnd))
                            {
                                    logger.warn( String.format("trace from <%s.%s.%s.%s> has gap in peak-search window",
                                                        pSta.sta, pComp.name, pSta.net, pComp.loc));
                                    pComp.badBitmap |= GAP.GM_BAD_GAP;
                            }
                    } 

                    for(; i < iEnd; i++){
                            mean += pTrace.rawData[i];
                            dMax = (dMax>pTrace.rawData[i]?dMax:pTrace.rawData[i]);
                            dMin = (dMin<pTrace.rawData[i]?dMin:pTrace.rawData[i]);
                            npoints++;
                    }
                    
                    if( pGap != null)
                    { 
                            i     = pGap.lastSamp + 1;
                            pGap  = pGap.next;
                    }
            }while(i < pTrace.nRaw);

            // The mean is taken over non-gap samples only.
            mean /= npoints;
            /* be pessimistic, decide that if the observed signal excursions exceed
             * clipLimit, the trace is clipped; gap points were already
             * thrown out for the mean calc.*/
            if( dMax > clipLimit || dMin < -clipLimit)
            {
		    logger.warn(String.format("trace from <%s.%s.%s.%s> may be clipped\n",
                                    pSta.sta, pComp.name, pSta.net, pComp.loc));
                    pComp.badBitmap |= GAP.GM_BAD_CLIP;
            }
            
            /* Detrend the trace and zero the gaps */
            i = 0;
            // Zeroing starts at firstSamp - 1, so that sample is zeroed along with the gap.
            pGap = pTrace.gapList;
            do{        
                    if (pGap == null)
                            iEnd = pTrace.nRaw;
                    else
                    {  
                            iEnd = pGap.firstSamp - 1;
                    }
                    for(; i < iEnd; i++)
                            pTrace.rawData[i] -= mean;

                    if( pGap != null )
                    {  
                            for(; i<pGap.lastSamp + 1; i++)
                                    pTrace.rawData[i] = 0;
                            pGap = pGap.next;
                    }
            }while(i < pTrace.nRaw);
            /*
             Now compute pre and post event signal: the mean square amplitude
             from the start of the trace up to the P arrival, and the mean
             square amplitude within the peak-search window.
            */
            preP  = 0.0;
            postP = 0.0;

            // The pre-event window runs from the trace start to the estimated P, rounded to the
            // nearest sample. A P at or before the start leaves preP at 0, and the SNR test below
            // then never flags the trace.
            iEnd = (int)(0.5 + (pSta.p_est - pTrace.starttime)/pTrace.delta);
            
            for(i = 0; i < iEnd; i++)
                    preP += pTrace.rawData[i]*pTrace.rawData[i];
            
            if(iEnd > 0) preP /= iEnd;

            // Peak window indexes are clamped to the range 0 to nRaw; an empty window leaves postP
            // at 0.
            iStart = (int)(0.5 + (pComp.peakWinStart - pTrace.starttime)/pTrace.delta);
            
            if(iStart < 0) iStart = 0;
            
            iEnd = (int)(0.5 + (pComp.peakWinEnd - pTrace.starttime)/pTrace.delta);
            
            if(iEnd > pTrace.nRaw) iEnd = pTrace.nRaw;
            
            for(i = iStart; i < iEnd; i++)
                    postP += pTrace.rawData[i]*pTrace.rawData[i];
            
            if(iEnd > iStart) postP /= (iEnd - iStart);
                
            // Both sides are mean squares, so snrThresh is a power ratio. For example, a threshold
            // of 4 requires the window RMS to be at least twice the pre-P RMS.
            if( postP < preP * pgmParams.snrThresh )
            {
		    logger.warn(String.format("prepTrace: <%s.%s.%s.%s> event signal (%5g)"
                                    + " too small for pre-event threshold (%5g)",
                            pSta.sta, pComp.name, pSta.net, pComp.loc, postP, pgmParams.snrThresh*preP));
                            pComp.badBitmap |= GAP.GM_LOW_SNR;
            }
    }
    
    /**
     * Each procData row starts at lenProc × row: row 0 is acceleration, 1 velocity, 2 displacement
     * and 3 to 5 the spectral rows. Peak times are absolute, computed as starttime + index ×
     * delta.
     */
    public static void	getPeakGM( DATABUF pTrace, COMP3 pComp, //In
                    STA pSta, GMEvent pEvt,
                    SM_INFO pSms )       //Out
    {
            double  mAcc, mVel, mDisp;      /* maximum acceleration, velocity,    */
                                                                /*   and displacement         */
            double  mPsa;                           /* maximum psuedo-spectral accel    */
            int     iStart, iEnd;
            int     iAcc, iVel, iDisp, iPsa;        /* index of max value               */
            int     i;
            int     isp;
            
            double  acc[] = pTrace.procData;
            /* no unit conversions done here */
            pSms.sta	= new String(pSta.sta) ;
            pSms.comp	= new String(pComp.name);
            pSms.net	= new String(pSta.net); 
            pSms.loc	= new String(pComp.loc);
            pSms.qid	= new String(pEvt.eventId);
            pSms.qauthor	= new String(pEvt.authorId);
            pSms.talt	= 0;
            pSms.altcode	= 0; 

    /* last but not least, find the peaks within the peak search window;
     * the indices are global to the input trace */
            mAcc = mVel = mDisp = 0.0;
            // An index stays -1 if no sample in the window exceeds 0, which places that peak time
            // one sample before starttime.
            iPsa = -1; iAcc = iVel = iDisp = -1;

            // Peaks are searched from peakWinStart to peakWinEnd, clamped to the range 0 to nProc.
            iStart = (int)(0.5 + (pComp.peakWinStart - pTrace.starttime)/pTrace.delta);
            if(iStart < 0) iStart = 0;
            iEnd = (int)(0.5 + (pComp.peakWinEnd - pTrace.starttime)/pTrace.delta);
            if(iEnd > pTrace.nProc) iEnd = pTrace.nProc;

            for(i = iStart; i < iEnd; i++)
            {
                    if( Math.abs(acc[i]) > mAcc )
                    {
                            mAcc = Math.abs(acc[i]);
                            iAcc = i;
                    }
                    if( Math.abs(acc[pTrace.lenProc + i]) > mVel )
                    {
                            mVel = Math.abs(acc[pTrace.lenProc + i]);
                            iVel = i;
                    }
                    if( Math.abs(acc[pTrace.lenProc*2 + i]) > mDisp )
                    {
                            mDisp = Math.abs(acc[pTrace.lenProc*2 + i]);
                            iDisp = i;
                    }
            }

            pSms.pga= mAcc;
			pSms.tpga	= pTrace.starttime + pTrace.delta * iAcc;
            // t ends up as the earliest of the three peak times.
            pSms.t		= pSms.tpga; /* Set global peak time to first peak seen */
            pSms.pgv =mVel;
			pSms.tpgv	= pTrace.starttime + pTrace.delta * iVel;
            if (pSms.tpgv < pSms.t)
                    pSms.t = pSms.tpgv;
            
            pSms.pgd	= mDisp;
			pSms.tpgd	= pTrace.starttime + pTrace.delta * iDisp;
            if (pSms.tpgd < pSms.t)
                    pSms.t = pSms.tpgd;
                    
            iStart = (int)(0.5 + (pComp.peakWinStart - pTrace.starttime)/pTrace.delta);
            if(iStart < 0) iStart = 0;
            // The spectral search runs past peakWinEnd to the end of the padded area, nProc +
            // padLen.
            iEnd = pTrace.nProc + pTrace.padLen;
            
            /* with rsa, PeakWinStart applies, not PeakWinEnd */
            for(isp = 0; isp < DATABUF.NSP; isp++)
            {
                    mPsa = 0.0;
                    for(i = iStart; i < iEnd; i++)
                    {
                            if( mPsa < Math.abs(acc[pTrace.lenProc*(3 + isp) + i]) )
                            {
                                    mPsa = Math.abs(acc[pTrace.lenProc*(3 + isp) + i]);
                                    iPsa = i;
                            }
                    }
                    pSms.rsa[isp] = mPsa;
                    // pdrsa records each row's period from spectPer: 0.3, 1.0 and 3.0 s.
                    pSms.pdrsa[isp] = DATABUF.spectPer[isp];
			        pSms.RSAPeakTime[isp] = pTrace.starttime + pTrace.delta * iPsa;
            }

            pSms.nrsa = DATABUF.NSP;
            return;
    }
    
// Clean things up
//====================================================
    public static void cleanTrace(DATABUF pTrace)
    {
            // Clears the counters and unlinks the gap list. The sample arrays and padLen are kept,
            // and the next read overwrites rawData from index 0.
            GAP  pGap;

            pTrace.nRaw    = 0;
            pTrace.nProc    = 0;
            pTrace.delta   = 0.0;
            pTrace.starttime = 0.0;
            pTrace.endtime   = 0.0;
            pTrace.nGaps     = 0;

            while( (pGap = pTrace.gapList) != null )
            {
                    pTrace.gapList = pGap.next;
                    pGap = null;
            }
    }
    
    /**
     * Reads the site's pole-zero file into the shared gScnPZ, replacing the previous channel's
     * response. Returns 0 on success, 1 on any read error and -5 when the site is unknown.
     */
    public static int getRespPZ( String sta, String comp, String net, String loc,//in 
                    GMParams pgmParams, GMEvent pEvt )                     //in
    {                
            int     rc;
            String	respfile;
            GMSiteMgr.Site pSite = GMSiteMgr.findSite(sta, comp, net, loc);
			if(pSite == null)
				return -5;
        
            respfile = pSite.rspFile;
        
            if( (rc = Transfer.readSacPZ( respfile, gScnPZ )) < 0 )
            {        
                    switch (rc){
                    case -4: 
                    logger.warn(String.format("getRespPZ: error opening pole-zero"
                                            + " file <%s> for <%s.%s.%s.%s>", 
                                            respfile, sta, comp, net, loc) );
                    return( 1 );
                    case -3:      
                    logger.warn("getRespPZ: invalid arguments passed to readPZ");
                    break;
                    case -2: 
                    logger.warn(String.format("getRespPZ: error parsing pole-zero"
                                            + " file <%s> for <%s.%s.%s.%s>", 
                                            respfile, sta, comp, net, loc) );
                    return( 1 );
                    case -1: 
                    logger.warn("getRespPZ: out of memory building pole-zero struct");
                    break;
                    default: 
                    logger.warn(String.format("getRespPZ: unknown error <%d> from readPZ(%s)",
                                            rc, respfile) );
                    }

                    return( 1 );
            }
            
            return( 0 );
    }
    
    /**
     * Registers one channel with the event. Returns 0 when added, 1 for a duplicate, 3 at the
     * station limit, 4 for an unknown direction, 5 beyond maxDist and 6 when the site is unknown.
     * On 0, ppSta[0] and ppComp[0] point at the stored entries.
     */
    public static int	addCompToEvent( // in- trace specs:
                    String sta, String comp, String net, String loc, //in
                    GMEvent pEvt, GMParams pgmParams,      //in
                    STA[] ppSta, COMP3[] ppComp) //out, just one item each.
    {       
            COMP1 		last = null;
            COMP1		ths;
            int			dir;
            int			i;
            int			rc;
            int			nw=0;
            boolean staWasFound = false;
            boolean compWasFound= false;

            doubleW     lat= new doubleW(0);
            doubleW     lon= new doubleW(0);

            // The third character of the channel code picks the E, N or Z slot, so the code must
            // have at least three characters.
            switch( comp.charAt( 2) )
            {
            case 'E':
                    dir = GM_E;
            break;
            case 'N':
                    dir = GM_N;
            break;
            case 'Z':
                    dir = GM_Z;
            break;
            default:	
                    logger.warn(String.format( 
                            "addCompToEvent: unknown component direction for <%s.%s.%s.%s>\n", 
                            sta, comp, net, loc )); 
                            return( 4 );
		}	

            /* see if station is already in local structure. if not, add it. */    
            for( i=0; i<pEvt.numSta; i++ )
            {	
                    // Stations match on sta and net only, so channels with different location
                    // codes share one station entry.
                    if( pEvt.Sta[i].sta.equals( sta )
                            && pEvt.Sta[i].net.equals( net ) )
                    {
                            staWasFound = true;      /* we've already got that one  */
                            break;
                    }
            }

            // If no station matched, the loop left i at numSta, and the new station goes into that
            // slot, which must already hold an STA object.
            if( !staWasFound )
            {
                    /* We need to add one more */
                    double dist = getStaDist( sta, comp, net, loc, lat, lon, pEvt );

                    if( dist < 0.0 )
                    {
                            return( 6 );    /* back again, things didn't work right */
                    } 

                    if( dist > pgmParams.maxDist )
                    {
                            logger.warn(String.format("<%s.%s.%s.%s> distance (%e)"
                                            + " exceeds limit", sta, comp, net, loc, dist ));
			    
                            return( 5 );
                    }

                    /* is there any room for another station? */    
                    if( pEvt.numSta >= pgmParams.maxSta )
                    {
                            logger.warn (String.format(
                                            "addCompToEvent: station limit reached; skipping <%s.%s.%s.%s>", 
                                            sta, comp, net, loc));
                                    return( 3 );
			}

                    pEvt.Sta[i].sta = new String(sta);
                    pEvt.Sta[i].net = new String(net);
                    pEvt.Sta[i].lat = lat.val;
                    pEvt.Sta[i].lon = lon.val;
                    pEvt.Sta[i].dist = dist;
                    pEvt.numSta++;
            }

            ppSta[0] = pEvt.Sta[i];

            if( pEvt.Sta[i].comp != null )
            {		
                    ths = pEvt.Sta[i].comp;
		
                    for( compWasFound = false; ; last = ths, ths = ths.next )
                    {		
                            // Components are grouped by their first two characters, so HHE, HHN
                            // and HHZ share one COMP1.
                            if( ths.n2.equals( comp.substring( 0, 2 )) )
                            {	
                                    compWasFound = true;
                                    break;
                            }
                            else if( ths.next == null )  /* it's not in the list... */
                            {
                                    last = ths;
                                    break;
                            }
                    }

                    if( !compWasFound )
                    {		
                            last.next = new COMP1();
                            ths = last.next;
                            nw = 1;
                    }
            }
            else
            {
                    pEvt.Sta[i].comp = new COMP1();
                    ths = pEvt.Sta[i].comp;
                    nw = 1;
            }
        
            /* at this point, "ths" is where you want to be */
            if( nw == 1 )
            {
                    ths.n2 = comp.substring( 0, 2 );
            }
            else if( ths.c3[dir].name != null )
            {  /* this component already exists... bail out */
                    if( logger.isDebugEnabled()  )	
                            logger.debug(String.format( 
                                            "addCompToEvent: <%s.%s.%s.%s> rejected as a duplicate\n", 
                                            sta, comp, net, loc));

                    return( 1 );
            }

            ths.c3[dir].name = new String(comp);
            ths.c3[dir].loc = new String(loc);

            ppComp[0] = ths.c3[dir];

        
            /* look up data needed for peak-ground-motion */
            if( pgmParams.numSCNLPar > 0 )
            {		
                    SCNLPAR keySCNL = new SCNLPAR();
                    keySCNL.sta = sta;
                    keySCNL.comp = comp;
                    keySCNL.net = net;
                    keySCNL.loc = loc;
                    // binarySearch needs pSCNLPar sorted in SCNLPAR.compareTo order (sta, comp,
                    // net, loc); with no match, pSCNLPar stays null and defaults apply.
                    rc = Arrays.binarySearch(pgmParams.pSCNLPar, keySCNL);
                    if ( rc < 0) {
                            ths.c3[dir].pSCNLPar = null;
                    }
                    else {
                                    ths.c3[dir].pSCNLPar = pgmParams.pSCNLPar[rc];
                    }
            }			
            else
            {		
                    ths.c3[dir].pSCNLPar = null;
            }

            return( 0 );
    }

    public static void	endEvent( GMEvent pEvt, GMParams pgmParams )
    {	
            int		i;
            COMP1	pC1;

            // All maxSta slots are walked, not just numSta, and their component lists are
            // unlinked, so the next event reuses the Sta entries with empty lists.
            for( i=0; i<pgmParams.maxSta; i++ )
            {	
                    while( (pC1 = pEvt.Sta[i].comp) != null )
                    {	
                            pEvt.Sta[i].comp = pC1.next;
                            pC1.c3 = null;
                            pC1.next = null;
                    }
            }
            pEvt.numSta = 0;
    }

	/**
	 * Runs one event. SAC saving opens before the channel loop and closes after it, results are
	 * exported, and then endEvent clears the station lists, also when a step throws. initBufs must
	 * have run first.
	 */
	public static void gmew(GMEvent pEvt, GMParams params) throws IOException {
		if(params.saveTrace){
			sacUtil.initSACSave(pEvt, params);
		}
		File edir = new File(params.xmlDir,pEvt.eventId);
		File idir = new File(edir,"input");
		if(!idir.exists()){
			idir.mkdirs();
		}
		GMXmlUtil gmXmlUtil = new GMXmlUtil(new File(idir,"db_dat.xml").getAbsolutePath(),params.networkFile);
		try {
			GM.getGMFromAWS(pEvt, params, gTrace, gSM, gmXmlUtil);
			if(params.saveTrace){
				sacUtil.termSACSave(pEvt, params);
			}
			gmXmlUtil.export(pEvt, new File(idir,"event.xml").getAbsolutePath());
		} finally {
			GM.endEvent(pEvt, params);
		}
		logger.info("Finished GM for "+pEvt.eventId);
		
	}
}
