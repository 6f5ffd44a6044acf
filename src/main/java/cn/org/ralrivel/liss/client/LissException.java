package cn.org.ralrivel.liss.client;

/** A refusal or an unexpected reply of the LISS server. Not an IOException: callers catch the two apart. */
public class LissException extends Exception {

	private static final long serialVersionUID = 1L;

	public LissException(String message) {
		super(message);
	}
}
