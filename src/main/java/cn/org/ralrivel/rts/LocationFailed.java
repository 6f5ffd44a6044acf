/*
 * Checked exception that carries only a message and optionally a cause, adding no fields of its
 * own.
 */
package cn.org.ralrivel.rts;

public class LocationFailed extends Exception {
	private static final long serialVersionUID = 1L;

	public LocationFailed(String message) {
		super(message);
	}

	public LocationFailed(String message, Throwable cause) {
		super(message, cause);
	}
}
