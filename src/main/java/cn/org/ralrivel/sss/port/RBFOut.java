package cn.org.ralrivel.sss.port;

/**
 * Takes the packets a ring buffer file hands out.
 */
public interface RBFOut {
	/** true: the packet is consumed; false: it is kept and handed out again later. */
	boolean out(byte[] buf, int len);
}
