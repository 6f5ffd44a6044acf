package cn.org.ralrivel.seis.location;

import java.io.Serializable;

/** Station locations as written to phase files beside the phases; readers skip them. */
public class StnLocation implements Serializable {

	private static final long serialVersionUID = 1L;
}
