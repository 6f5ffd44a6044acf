/*
 * Holds only a static log4j logger; the private constructor prevents instances.
 */
package cn.org.ralrivel.rts;

import org.apache.log4j.Logger;

public class RtsOriginLogger {

    static Logger logger = Logger.getLogger(RtsOriginLogger.class);
    
	private RtsOriginLogger(){	}

}
