package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;

/** Magnitude type code: "ML", "mb", "mB", "Mwp", ... */
public class MagType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public MagType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
