package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;

/** A station amplitude counted in a catalog; the same id may be carried on to a newer catalog. */
public class StationMagnitude implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Catalog catalog;
	private StationAmplitude stationAmplitude;

	/** "catalogId#amplitudeId". */
	public static String buildId(StationMagnitude sm) {
		return sm.getCatalog().getId() + "#" + sm.getStationAmplitude().getId();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public StationAmplitude getStationAmplitude() {
		return stationAmplitude;
	}

	public void setStationAmplitude(StationAmplitude stationAmplitude) {
		this.stationAmplitude = stationAmplitude;
	}
}
