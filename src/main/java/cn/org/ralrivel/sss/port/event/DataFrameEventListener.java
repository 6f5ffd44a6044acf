/*
 * Receives each DataFrameEvent carrying the frames a port read.
 */
package cn.org.ralrivel.sss.port.event;

import java.util.EventListener;

public interface DataFrameEventListener extends EventListener {
	void dataFrameEvent(DataFrameEvent e);
}
