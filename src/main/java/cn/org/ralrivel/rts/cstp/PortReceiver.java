/*
 * Reads blocks of miniSEED records from a serial-style port and splits them into single records.
 * Each record is passed to CSTPProcessor tagged "WC" and is also kept in a pre-trigger list tagged
 * "WT". While the event detector reports no trigger, the list holds the most recent MAX_LEN
 * records. When a trigger starts, the whole list is sent, and during a trigger each new record is
 * sent directly. setPort() and setCstpProcessor() must be called before run().
 */
package cn.org.ralrivel.rts.cstp;

import cn.org.ralrivel.sss.port.AbstractComServPort;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class PortReceiver implements Runnable {
	static Logger logger = Logger.getLogger(PortReceiver.class);
	/**
	 * Pre-trigger history length in records, here 120.
	 */
	private static final int MAX_LEN = 60 * 2;

	private AbstractComServPort port;
	private int maxCompressSamples = 100;
	volatile boolean running = true;

	private CSTPProcessor cstpProcessor;
	private LinkedList<byte[]> trigBufList = new LinkedList<byte[]>();
	private boolean triggerOn = false;

	public void setCstpProcessor(CSTPProcessor cstpProcessor) {
		this.cstpProcessor = cstpProcessor;
	}

	public void run() {
		final int bs = 512;

		byte[] miniSeedBuf = new byte[bs];

		loopConnect();

		while (running) {
			byte[] miniSeedFrame;
			try {
				miniSeedFrame = port.readMiniSeedFrame();
			} catch (IOException ioEx) {
				logger.warn("Could not read MiniSeedFrame, Ignore it: " + ioEx);
				loopConnect();
				continue;
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				loopConnect();
				continue;
			}

			if (miniSeedFrame == null || miniSeedFrame.length <= 0) {
				continue;
			}

			GenericMiniSeedRecord gmsr = null;
			if (logger.isDebugEnabled()) {
				gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(miniSeedFrame);
				// Delay is measured from the record end, which is its start plus the sample count
				// over the rate truncated to whole seconds. For example, 100 samples at 100 Hz add
				// 1000 ms.
				long ms = gmsr.getStartTime().getTime() + (long)(gmsr.getNumSamples() / gmsr.getSampleRate()) * 1000L;
				ms = System.currentTimeMillis() - ms;
				logger.debug(gmsr + " has delay time: " + ms / 1000.0);
			}

			// 按FRAME_SIZE切分
			final int FRAME_SIZE = 256;

			int ps = FRAME_SIZE;
			// i advances by the length of each record, so a 1024-byte block of 512-byte records
			// yields the records at offsets 0 and 512.
			for (int i = 0; i < miniSeedFrame.length; i += ps) {
				ps = GenericMiniSeedRecord.getRecordLength(miniSeedFrame, i);
				// A length that is invalid, larger than the 512-byte buffer or past the end of the
				// block skips ahead 256 bytes and tries again from there.
				if (ps <= 0 || ps > miniSeedBuf.length || ps > miniSeedFrame.length - i) {
					ps = FRAME_SIZE;
					continue;
				} else {
					System.arraycopy(miniSeedFrame, i, miniSeedBuf, 0, ps);
				} // 实际读到的长度
				gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(miniSeedBuf);

				// Records with an empty network, station or channel code are dropped.
				if (gmsr == null || gmsr.getNetwork().length() == 0 || gmsr.getStation().length() == 0
						|| gmsr.getChannel().length() == 0) {
					continue;
				}
				byte[] buf = gmsr.getBytes();

				// 填写WC数据存储到RBF文件等
				buf[0] = 'W';
				buf[1] = 'C'; // 强制进行相关设置，不对台站端不负责。
				cstpProcessor.add(buf);

				// The same array has its tag rewritten after being added as "WC".
				buf[0] = 'W'; // 内存中只保留最近的数据
				buf[1] = 'T';
				trigBufList.add(buf);
				boolean ton = cstpProcessor.isTriggerOn(); // 调用可能会有延时

				// The pre-trigger list is trimmed while untriggered, and emptied once its records
				// are sent, so a record goes out as WT only once.
				if (triggerOn == false) {
					while (trigBufList.size() > MAX_LEN) {
						trigBufList.removeFirst();
					}
					// On the rising edge the whole list is sent, current record included, oldest
					// first.
					if (ton) { // 触发时写数据到CSTPProcessor
						for (byte[] tb : trigBufList) {
							cstpProcessor.add(tb);
						}
					}
				} else {
					// While a trigger is on, each record is sent directly, including the first
					// record after the trigger ends.
					if (triggerOn && ton) {
						cstpProcessor.add(buf);
					} else if (triggerOn && !ton) {
						cstpProcessor.add(buf);
					}
				}
				if (ton || triggerOn)
					trigBufList.clear();
				// current cstpProcessor.isTriggerOn() should be previous state
				// while next cstpProcessor.isTriggerOn() should be current state.
				// the code above will drop out a message, maybe next time.
				triggerOn = ton;
			}
		}
		if (port != null) {
			port.close();
		}
	}

	public void stop() {
		running = false;
	}

	public void setPort(AbstractComServPort port) {
		this.port = port;
	}

	public void setMaxCompressSamples(int maxCompressSamples) {
		this.maxCompressSamples = maxCompressSamples;
	}

	/**
	 * Retries every 10 s; the compression limit is reapplied after each reopen.
	 */
	private void loopConnect() {
		while (running) {
			try {
				port.openComServPort();
				port.setMaxCompressSamples(maxCompressSamples);
				return;
			} catch (IOException ioEx) {
				logger.warn(ioEx.getMessage(), ioEx);
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
				}
			}
		}
	}
}
