package cn.org.ralrivel.sss.port.event;

import cn.org.ralrivel.sss.port.DataFrame;

import java.util.EventObject;

/**
 * The data frames a port has just read, one per channel block.
 */
public class DataFrameEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final DataFrame[] frames;

	public DataFrameEvent(Object source, DataFrame[] frames) {
		super(source);
		this.frames = frames;
	}

	public DataFrame[] getValue() {
		return frames;
	}
}
