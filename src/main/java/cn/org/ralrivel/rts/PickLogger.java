/*
 * Holds a class-level log4j logger; the private constructor prevents instances.
 */
package cn.org.ralrivel.rts;

import org.apache.log4j.Logger;

public class PickLogger {
	static Logger logger = Logger.getLogger(PickLogger.class);

	private PickLogger() {
	}
}
