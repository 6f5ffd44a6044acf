/*
 * Loads, holds and saves the detector settings for one network and station pair, one
 * whitespace-separated line per entry in NgDetector.par under the rts cfg path. readDetectorParam
 * parses each line into an instance and groups entries under a "net/sta" key, one vector per pair.
 * saveDetectorParam writes every grouped entry back in the same twelve-column order the reader
 * expects. Any change to the field order must be made in both the printf format and the tokenizer
 * sequence.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.io.CommentReader;
import cn.org.ralrivel.util.PropsUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class NgDetectorParam
	{
		static Logger logger = Logger.getLogger(NgDetectorParam.class);
		
		public String net; // network
		public String sta; // station code
		public double nsta;  // sta length
		public double nlta;  // lta length
		public double ndead;  // dead time
		public double q_on;  // on threshold
		public double q_off; // off threshold
		public int bleed; // bleed time
		public String filterType; // Filter Type
		public int order; // Filter order
		public double fp1; // cutoff frequency
		public double fp2; // cutoff frequency

		
		/**
		 * 构造函数
		 */
		public NgDetectorParam() {		
		}

		/**
		 * 构造函数
		 */
		public NgDetectorParam(String net, String sta, double nsta, double nlta, double ndead, 
				double q_on, double q_off, int bleed, String filterType,
				int order, double fp1, double fp2)
		{
			this.net           = net;
			this.sta           = sta;
			this.nsta          = nsta;
			this.nlta          = nlta;
			this.ndead         = ndead;
			this.q_on          = q_on;
			this.q_off         = q_off;
			this.bleed         = bleed;
			this.filterType    = filterType;
			this.order         = order;
			this.fp1           = fp1;
			this.fp2           = fp2;
		}
		
		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer(128);
			buf.append("net="         + net          +"\n");
			buf.append("sta="         + sta          +"\n");
			buf.append("nsta="        + nsta         +"\n");
			buf.append("nlta="        + nlta         +"\n");
			buf.append("ndead="       + ndead        +"\n");
			buf.append("q_on="        + q_on         +"\n");
			buf.append("q_off="       + q_off        +"\n");
			buf.append("bleed="       + bleed        +"\n");
			buf.append("filterType="  + filterType   +"\n");
			buf.append("order="       + order        +"\n");
			buf.append("fp1="         + fp1          +"\n");
			buf.append("fp2="         + fp2          +"\n");
		    // substring(0) returns the whole buffer as a String, one "name=value" line per field.
		    return buf.substring(0);
		}		
		

		/**
		 * Every field is a primitive or an immutable String, so the copy can be changed without
		 * affecting this instance.
		 */
		public  NgDetectorParam copy()
		{
			NgDetectorParam np = new NgDetectorParam();
			np.net          = this.net;
			np.sta          = this.sta;
			np.nsta         = this.nsta;
			np.nlta         = this.nlta;
			np.ndead        = this.ndead;
			np.q_on         = this.q_on;
			np.q_off        = this.q_off; 
			np.bleed        = this.bleed;
			np.filterType   = this.filterType;
			np.order        = this.order;
			np.fp1          = this.fp1;
			np.fp2          = this.fp2;
		    return np;
		}
		

		
		/**
		 * Overwrites the file completely; entries come out in Hashtable iteration order, so line
		 * order need not match the order they were read in.
		 */
		public static void saveDetectorParam(Hashtable<String, Vector<NgDetectorParam>> tbl){
			File parFile = new File(PropsUtil.getPath("rts", "cfg"), "NgDetector.par");
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(parFile));
				for(Vector<NgDetectorParam> vp: tbl.values()){
					for(NgDetectorParam p: vp){
						// Widths are minimums only; fp1 and fp2 are rounded to two decimals, so
						// 1.234 is saved as "1.23" and read back as 1.23.
						pw.printf("%2s %5s %5.1f %6.1f %6.1f %5.1f %5.1f %2d %5s %2d %5.2f %5.2f\n",
									p.net, p.sta, p.nsta, p.nlta, p.ndead, p.q_on, p.q_off,
									p.bleed, p.filterType,p.order,p.fp1, p.fp2);
					}
				}
				pw.close();
				// PrintWriter does not throw on write errors, so checkError after close is the
				// only place a failed write shows up.
				if (pw.checkError())
					logger.warn("Error in writing " + parFile);
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
			}
		}
		
		public static Hashtable<String, Vector<NgDetectorParam>> readDetectorParam() {
			
			Hashtable<String, Vector<NgDetectorParam>> tbl = new Hashtable<String, Vector<NgDetectorParam>>();
			NgDetectorParam tdp = null;
			
			File parFile = new File(PropsUtil.getPath("rts", "cfg"), "NgDetector.par");

			try {
				CommentReader creader = new CommentReader(new FileReader(parFile));
				String lineStr;

				while ((lineStr = creader.readLine()) != null) {
					// Splits on whitespace; tokens past the twelfth are ignored.
					StringTokenizer st = new StringTokenizer(lineStr);
					tdp = new NgDetectorParam();
					// A line with fewer than twelve tokens throws NoSuchElementException and ends
					// the process below.
					tdp.net        = st.nextToken();
					tdp.sta        = st.nextToken();
					tdp.nsta       = Double.parseDouble(st.nextToken());
					tdp.nlta       = Double.parseDouble(st.nextToken());
					tdp.ndead      = Double.parseDouble(st.nextToken());
					tdp.q_on       = Double.parseDouble(st.nextToken());
					tdp.q_off      = Double.parseDouble(st.nextToken());
					tdp.bleed      = Integer.parseInt(st.nextToken());
					tdp.filterType = st.nextToken();
					tdp.order      = Integer.parseInt(st.nextToken());
					tdp.fp1        = Double.parseDouble(st.nextToken());
					tdp.fp2        = Double.parseDouble(st.nextToken());
					
					String key = tdp.net + "/" + tdp.sta;
					
					Vector<NgDetectorParam> vp = tbl.get(key);
					// Several lines for the same net/sta pair accumulate in one vector, in file
					// order.
					if(vp == null){
						vp = new Vector<NgDetectorParam>();
						tbl.put(key, vp);
					}
					vp.add(tdp);
					
					if(logger.isDebugEnabled()) logger.debug(tdp);
				}
				
				creader.close();
						
			} catch (IOException ioEx) {
				logger.warn("Error in reading " + parFile );
				logger.warn(ioEx.getMessage(), ioEx);
				// Any read or parse failure terminates the JVM instead of returning a partial
				// table.
				System.exit(-1);
			} catch (NumberFormatException nfEx) {
				logger.fatal("Error in parsing " + parFile, nfEx );
				System.exit(-1);
			} catch (NoSuchElementException nsEx){
				logger.fatal("Error in parsing " + parFile , nsEx );
				System.exit(-1);				
			}
			
			return tbl;

		}

}
