/*
 * Holds one set of FilterPicker5 and Butterworth settings for a network and station. It reads and
 * writes these settings as whitespace-separated lines of FP5Detector.par in the rts cfg directory.
 * readDetectorParam groups parsed lines into vectors keyed "net/sta", and saveDetectorParam writes
 * every vector back in the same column order. Values written by saveDetectorParam are rounded to
 * the printf precision: one decimal for the picker values and two for fp1 and fp2.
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

/**
 * 管理FP5Detector的参数&辅助实用类。
 */
public class FP5DetectorParam {
	static Logger logger = Logger.getLogger(FP5DetectorParam.class);
	public String net;
	public String sta;
	public double ltw;
	public double thr1;
	public double thr2;
	public double upEvt;
	public double filterWin;
	public String filterType;
	public int order;
	public double fp1;
	public double fp2;

    /**
     * One key=value per line; used for debug logging when parameters are read.
     */
    @Override
	public String toString() {
		StringBuffer buf = new StringBuffer(128);
		buf.append("net=" + net + "\n");
		buf.append("sta=" + sta + "\n");
		buf.append("LTW=" + ltw + "\n");
		buf.append("Thr1=" + thr1 + "\n");
		buf.append("Thr2=" + thr2 + "\n");
		buf.append("UpEvt=" + upEvt + "\n");
		buf.append("FW=" + filterWin + "\n");
		buf.append("filterType=" + filterType + "\n");
		buf.append("order=" + order + "\n");
		buf.append("fp1=" + fp1 + "\n");
		buf.append("fp2=" + fp2 + "\n");
		return buf.substring(0);
	}

	/**
	 * Copies field by field. Strings are shared, which is harmless because they are immutable.
	 */
	public FP5DetectorParam copy() {
		FP5DetectorParam np = new FP5DetectorParam();
		np.net = this.net;
		np.sta = this.sta;
		np.ltw = this.ltw;
		np.thr1 = this.thr1;
		np.thr2 = this.thr2;
		np.upEvt = this.upEvt;
		np.filterWin = this.filterWin;
		np.filterType = this.filterType;
		np.order = this.order;
		np.fp1 = this.fp1;
		np.fp2 = this.fp2;
		return np;
	}

	/**
	 * Overwrites the file. Line order follows Hashtable iteration, not the order in which entries
	 * were read. IO failures are logged, not thrown.
	 */
	public static void saveDetectorParam(
			Hashtable<String, Vector<FP5DetectorParam>> tbl) {
		File parFile = new File(PropsUtil.getPath("rts", "cfg"),
				"FP5Detector.par");
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(parFile));
			for (Vector<FP5DetectorParam> vp : tbl.values())
				for (FP5DetectorParam p : vp) {
					pw.printf(
							"%2s %5s %5.1f %5.1f %5.1f %5.1f %5.1f %5s %2d %5.2f %5.2f\n",
                            p.net, p.sta, p.ltw, p.thr1, p.thr2, p.upEvt,
                            p.filterWin, p.filterType, p.order, p.fp1, p.fp2);
				}
			pw.close();
			// PrintWriter does not throw on write errors, so they are detected with checkError
			// after close.
			if (pw.checkError())
				logger.warn("Error in writing " + parFile);
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 生成表 net/sta --> FP5DetectorParam vector.
	 */
	public static Hashtable<String, Vector<FP5DetectorParam>> readDetectorParam() {
		Hashtable<String, Vector<FP5DetectorParam>> tbl = new Hashtable<>();
		FP5DetectorParam tdp = null;
		File parFile = new File(PropsUtil.getPath("rts", "cfg"),
				"FP5Detector.par");
		try {
			CommentReader creader = new CommentReader(new FileReader(parFile));
			String lineStr;
			while ((lineStr = creader.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(lineStr);
				tdp = new FP5DetectorParam();
				tdp.net = st.nextToken();
				tdp.sta = st.nextToken();
				tdp.ltw = Double.parseDouble(st.nextToken());
				tdp.thr1 = Double.parseDouble(st.nextToken());
				tdp.thr2 = Double.parseDouble(st.nextToken());
				tdp.upEvt = Double.parseDouble(st.nextToken());
				tdp.filterWin = Double.parseDouble(st.nextToken());
				tdp.filterType = st.nextToken();
				tdp.order = Integer.parseInt(st.nextToken());
				tdp.fp1 = Double.parseDouble(st.nextToken());
				tdp.fp2 = Double.parseDouble(st.nextToken());
				// Repeated net/sta lines are appended to the same vector in file order.
				String key = tdp.net + "/" + tdp.sta;
				Vector<FP5DetectorParam> vp = tbl.get(key);
				if (vp == null) {
					vp = new Vector<>();
					tbl.put(key, vp);
				}
				vp.add(tdp);
				if (logger.isDebugEnabled())
					logger.debug(tdp);
			}
			creader.close();
		} catch (IOException ioEx) {
			logger.warn("Error in reading " + parFile);
			logger.warn(ioEx.getMessage(), ioEx);
			System.exit(-1);
		} catch (NumberFormatException nfEx) {
			logger.fatal("Error in parsing " + parFile, nfEx);
			System.exit(-1);
		} catch (NoSuchElementException nsEx) {
			logger.fatal("Error in parsing " + parFile, nsEx);
			System.exit(-1);
		}
		return tbl;
	}

}
