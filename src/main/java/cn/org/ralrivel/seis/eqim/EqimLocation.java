/*
 * Holds one location result for EqimUtils: buildEqimLocation fills it and writeEqimLocation turns
 * it into XML. The catalog and phase array are kept by reference, and setPhase may replace the
 * phases after construction.
 */
package cn.org.ralrivel.seis.eqim;

/** One EQIM location result: the issuing network, the source and its phases. */
public class EqimLocation {

	private String netCode;
	private String netCname;
	private Catalog catalog;
	private Phase[] phase;

	public EqimLocation(String netCode, String netCname, Catalog catalog, Phase[] phase) {
		this.netCode = netCode;
		this.netCname = netCname;
		this.catalog = catalog;
		this.phase = phase;
	}

	public String getNetCode() {
		return netCode;
	}

	public String getNetCname() {
		return netCname;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public Phase[] getPhase() {
		return phase;
	}

	public void setPhase(Phase[] phase) {
		this.phase = phase;
	}
}
