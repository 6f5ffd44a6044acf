package cn.org.ralrivel.rts;

/**
 * This class provides processing capability of RtsOrigin.
 *
 */
public interface RtsOriginHandler {
	/**
	 * Feed a new origin event.
	 * @param org
	 * @return false if not processed
	 */
	boolean feed(RtsOrigin org);
}
