package cn.org.ralrivel.seis.picker;

/**
 * Raised when a time-domain picker is set up in a way it cannot honour.
 */
public class TimeDomainException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeDomainException(String message) {
		super(message);
	}
}
