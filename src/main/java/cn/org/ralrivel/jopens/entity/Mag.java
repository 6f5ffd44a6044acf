package cn.org.ralrivel.jopens.entity;

import java.io.Serializable;

/** Network magnitude of a catalog; the id is given by the database when it is 0. */
public class Mag implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private MagType magType;
	private double magVal;
	private int magStn;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MagType getMagType() {
		return magType;
	}

	public void setMagType(MagType magType) {
		this.magType = magType;
	}

	public double getMagVal() {
		return magVal;
	}

	public void setMagVal(double magVal) {
		this.magVal = magVal;
	}

	public int getMagStn() {
		return magStn;
	}

	public void setMagStn(int magStn) {
		this.magStn = magStn;
	}
}
