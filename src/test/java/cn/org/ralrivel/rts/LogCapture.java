/*
 * A log4j appender that attaches to one class's logger when it is constructed and collects each
 * rendered message into a synchronized list until close detaches it.
 */
package cn.org.ralrivel.rts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Collects what one class logs while a test runs. */
class LogCapture extends AppenderSkeleton {

	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private final Logger logger;

	LogCapture(Class<?> c) {
		logger = Logger.getLogger(c);
		logger.addAppender(this);
	}

	/**
	 * Polls every 100 ms for up to 10 s until the exact message appears, and returns whether it
	 * did.
	 */
	boolean waitFor(String msg) throws InterruptedException {
		for (int i = 0; i < 100 && !messages.contains(msg); i++)
			Thread.sleep(100);
		return messages.contains(msg);
	}

	protected void append(LoggingEvent e) {
		messages.add(e.getRenderedMessage());
	}

	public void close() {
		logger.removeAppender(this);
	}

	public boolean requiresLayout() {
		return false;
	}
}
