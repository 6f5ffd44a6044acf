package cn.org.ralrivel.jopens.message;

import java.io.Serializable;

/** Names a stored station amplitude, the catalog it counts in and its pick. */
public class AmplitudeReference implements Serializable {

	private static final long serialVersionUID = 1L;

	public String amplitudeId;
	public String catalogId;
	public String pickId;
}
