/*
 * Holds the processing settings for the GM module as public fields. Each field has a plain getter
 * and setter, except pAdd, pDel and pSCNLPar, which only have setters. Nothing here validates or
 * derives anything: numbers start at zero, booleans at false and references at null until a loader
 * assigns them. Because the fields are public, they can also be written directly without the
 * setters.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.seis.ChannelLocator;

import java.util.List;

/**
 *
 * 与 GMINFOHandler.par 对应的参数设置
 *
 */
public class GMParams {

	/**
	 * The base URL and timeout are stored exactly as set; no unit, default or range for the
	 * timeout is applied here.
	 */
	public String awsBaseURL;
	public int awsTimeout;
	public String networkFile; 	// Network information file
    public String modelFile;  	// Travel time model file
    public double maxDist; 		// 最大震中距
    /**
     * maxTrace and maxSta are plain limits with no bound check, and a value that is never set
     * reads back as zero.
     */
    public int maxTrace;
    public int maxSta;//单次处理的台站数
    //波形分析所用的参数
    public double peakSearchStart; 			// Time at which to start searching for peaks
    /**
     * Each search start and end value is paired with a Min variant; all four are kept independent,
     * and nothing checks that a start lies before its end.
     */
    public double peakSearchStartMin; 		// Time at which to start searching for peaks
    public double peakSearchEnd; 			// Time at which to end searching for peaks
    public double peakSearchEndMin; 			// Time at which to end searching for peaks

    /**
     * Nothing ties traceStart to traceEnd, or either of them to the peak search window; callers
     * that need traceStart < traceEnd must enforce it themselves.
     */
    public double traceStart; 				// Trace start time
    public double traceEnd; 				// Trace end time
    public double snrThresh; 				// 信噪比阈值
    /**
     * saveTrace does not require sacOutDir to be set; the two are stored independently.
     */
    public boolean saveTrace; 				// 是否输出所分析的波形为SAC文件
    public String sacOutDir; 				// SAC 文件输出目录

	//sac文件保存配置
	public boolean binarySac;
	public String saveNameFormat;
	public String saveDirFormat;
	public String tempDir; //事件临时目录

	public String xmlDir; //db.xml文件生成路径
	public String mappingFile;
	/**
	 * The setters store the caller's list reference, not a copy, so later changes to that list are
	 * seen through these fields.
	 */
	public List<ChannelLocator> pAdd;
	public List<ChannelLocator> pDel;
	/**
	 * numSCNLPar and maxSCNLPar are kept apart from pSCNLPar, and nothing here keeps them in step
	 * with the array length, so code that fills or replaces the array has to set both counts as
	 * well.
	 */
	public GM.SCNLPAR[] pSCNLPar;
	public int numSCNLPar;
	public int maxSCNLPar;

	public String getAwsBaseURL() {
		return awsBaseURL;
	}
	public void setAwsBaseURL(String awsBaseURL) {
		this.awsBaseURL = awsBaseURL;
	}
	public int getAwsTimeout() {
		return awsTimeout;
	}
	public void setAwsTimeout(int awsTimeout) {
		this.awsTimeout = awsTimeout;
	}
	public double getMaxDist() {
		return maxDist;
	}
	public void setMaxDist(double maxDist) {
		this.maxDist = maxDist;
	}
	public double getPeakSearchStart() {
		return peakSearchStart;
	}
	public void setPeakSearchStart(double peakSearchStart) {
		this.peakSearchStart = peakSearchStart;
	}
	public double getPeakSearchStartMin() {
		return peakSearchStartMin;
	}
	public void setPeakSearchStartMin(double peakSearchStartMin) {
		this.peakSearchStartMin = peakSearchStartMin;
	}
	public double getPeakSearchEnd() {
		return peakSearchEnd;
	}
	public void setPeakSearchEnd(double peakSearchEnd) {
		this.peakSearchEnd = peakSearchEnd;
	}
	public double getPeakSearchEndMin() {
		return peakSearchEndMin;
	}
	public void setPeakSearchEndMin(double peakSearchEndMin) {
		this.peakSearchEndMin = peakSearchEndMin;
	}
	public double getTraceStart() {
		return traceStart;
	}
	public void setTraceStart(double traceStart) {
		this.traceStart = traceStart;
	}
	public double getTraceEnd() {
		return traceEnd;
	}
	public void setTraceEnd(double traceEnd) {
		this.traceEnd = traceEnd;
	}
	public double getSnrThresh() {
		return snrThresh;
	}
	public void setSnrThresh(double snrThresh) {
		this.snrThresh = snrThresh;
	}
	public int getMaxTrace() {
		return maxTrace;
	}
	public void setMaxTrace(int maxTrace) {
		this.maxTrace = maxTrace;
	}
	public void setPAdd(List<ChannelLocator> pAdd) {
		this.pAdd = pAdd;
	}
	public void setPDel(List<ChannelLocator> pDel) {
		this.pDel = pDel;
	}
	public void setPSCNLPar(GM.SCNLPAR[] pSCNLPar) {
		this.pSCNLPar = pSCNLPar;
	}
	public int getMaxSCNLPar() {
		return maxSCNLPar;
	}
	public void setMaxSCNLPar(int maxSCNLPar) {
		this.maxSCNLPar = maxSCNLPar;
	}
	public int getMaxSta() {
		return maxSta;
	}
	public void setMaxSta(int maxSta) {
		this.maxSta = maxSta;
	}
	public int getNumSCNLPar() {
		return numSCNLPar;
	}
	public void setNumSCNLPar(int numSCNLPar) {
		this.numSCNLPar = numSCNLPar;
	}
	public boolean isSaveTrace() {
		return saveTrace;
	}
	public void setSaveTrace(boolean saveTrace) {
		this.saveTrace = saveTrace;
	}
	public String getSacOutDir() {
		return sacOutDir;
	}
	public void setSacOutDir(String sacOutDir) {
		this.sacOutDir = sacOutDir;
	}
	public boolean isBinarySac() {
		return binarySac;
	}
	public void setBinarySac(boolean binarySac) {
		this.binarySac = binarySac;
	}
	public String getSaveNameFormat() {
		return saveNameFormat;
	}
	public void setSaveNameFormat(String saveNameFormat) {
		this.saveNameFormat = saveNameFormat;
	}
	public String getSaveDirFormat() {
		return saveDirFormat;
	}
	public void setSaveDirFormat(String saveDirFormat) {
		this.saveDirFormat = saveDirFormat;
	}

	public String getTempDir() {
		return tempDir;
	}
	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}
	public String getXmlDir() {
		return xmlDir;
	}
	public void setXmlDir(String xmlDir) {
		this.xmlDir = xmlDir;
	}
	public String getMappingFile() {
		return mappingFile;
	}
	public void setMappingFile(String mappingFile) {
		this.mappingFile = mappingFile;
	}
	public String getNetworkFile() {
		return networkFile;
	}
	public void setNetworkFile(String networkFile) {
		this.networkFile = networkFile;
	}
	public String getModelFile() {
		return modelFile;
	}
	public void setModelFile(String modelFile) {
		this.modelFile = modelFile;
	}
}
