package cn.org.ralrivel.seis.tdmt_inv;

import java.io.Serializable;
import java.util.List;

/**
 * Parameters of the moment-tensor inversion. The arrays are indexed by magnitude class: class i
 * is the first whose upper bound m[i] exceeds the magnitude (class 0 when none does).
 */
public class PARA implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the Green's-function file (NetCDF, see PreproccessEvtData) */
	public String gfdata;
	/** upper magnitude bound of each class */
	public double[] m;
	/** seconds of waveform after the origin time, per class */
	public int[] np;
	/** band-pass corners (Hz), per class */
	public double[] freqLow, freqHigh;
	/** deconvolve the pole-zero response (else divide by the gain only) */
	public boolean rmRespFlag;
	/** 0: invert displacement, 1: velocity */
	public int idv;
	/** trial depths (km) */
	public double[] depth;
	/** epicentral distance range (km), per class */
	public double[] minDist, maxDist;
	/** stations that may be used, "NET/STA" */
	public List<String> staList;
	/** lowest P signal-to-noise ratio of a station used */
	public double snratio;

	public void setGfdata(String gfdata) {
		this.gfdata = gfdata;
	}

	public void setM(double[] m) {
		this.m = m;
	}

	public void setNp(int[] np) {
		this.np = np;
	}

	public void setFreqLow(double[] freqLow) {
		this.freqLow = freqLow;
	}

	public void setFreqHigh(double[] freqHigh) {
		this.freqHigh = freqHigh;
	}

	public void setRmRespFlag(boolean rmRespFlag) {
		this.rmRespFlag = rmRespFlag;
	}

	public void setIdv(int idv) {
		this.idv = idv;
	}

	public void setDepth(double[] depth) {
		this.depth = depth;
	}

	public void setMinDist(double[] minDist) {
		this.minDist = minDist;
	}

	public void setMaxDist(double[] maxDist) {
		this.maxDist = maxDist;
	}

	public void setStaList(List<String> staList) {
		this.staList = staList;
	}

	public void setSnratio(double snratio) {
		this.snratio = snratio;
	}
}
