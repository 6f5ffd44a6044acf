package cn.org.ralrivel.sss.port;

import cn.org.ralrivel.sss.port.event.DataFrameEvent;
import cn.org.ralrivel.sss.port.event.DataFrameEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A port to an acquisition device. readMiniSeedFrame() blocks for the next data, hands the data
 * frames to the DataFrame listeners and returns them as concatenated MiniSEED records; an IOException
 * means the link is lost and openComServPort() may be called again.
 */
public abstract class AbstractComServPort {
	protected int maxCompressSamples = 100;
	private final List<DataFrameEventListener> listeners = new CopyOnWriteArrayList<DataFrameEventListener>();

	public abstract void openComServPort() throws IOException;

	public abstract byte[] readMiniSeedFrame() throws IOException;

	public abstract void close();

	/** At most n samples go into one MiniSEED record. */
	public void setMaxCompressSamples(int n) {
		maxCompressSamples = n;
	}

	public void addDataFrameEventListener(DataFrameEventListener l) {
		listeners.add(l);
	}

	protected void fireDataFrameEvent(DataFrame[] frames) {
		DataFrameEvent e = new DataFrameEvent(this, frames);
		for (DataFrameEventListener l : listeners)
			l.dataFrameEvent(e);
	}
}
