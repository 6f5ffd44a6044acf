package cn.org.ralrivel.seis.eqim;

/** The network that issues EQIM results: its code (e.g. "GX") and Chinese name. */
public class NetworkInfo {

	private String code;
	private String chineseName;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getChineseName() {
		return chineseName;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}
}
