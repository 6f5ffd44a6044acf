package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;

/** A seismic network; the own one gives the agency and network code of new events. */
public class NetworkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
