/*
 * Builds per-second amplitude status reports for a station from incoming miniSEED data. For each
 * non-calibration record on a non-Z channel, the samples of each second are reduced to a
 * peak-to-peak value scaled by that channel's gain. These values are stored in a StatusInfoPacket
 * that covers a 10-second window. A window is sent through CSTPProcessor.add() once none of its
 * ud, ew or ns slots is negative. Windows older than 30 minutes are discarded.
 */
package cn.org.ralrivel.rts.cstp;

import cn.org.ralrivel.rts.Detector;
import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.port.DataFrame;
import cn.org.ralrivel.sss.port.cstp.StatusInfoPacket;
import cn.org.ralrivel.sss.port.event.DataFrameEvent;
import cn.org.ralrivel.sss.port.event.DataFrameEventListener;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.log4j.Logger;

public class StatusInfoDetector implements Detector, DataFrameEventListener {
	static Logger logger = Logger.getLogger(StatusInfoDetector.class);

	private String netSta;
	private int srate = 100; // 采样率
	private double[] gain;

	/**
	 * Running min and max for each channel index over the current second, reset after each value
	 * is stored.
	 */
	private int[][] minMax = new int[4][2]; // [ud, ew, ns, z] [0] min [1] max
	private Hashtable<Long, StatusInfoPacket> pending = new Hashtable<Long, StatusInfoPacket>();

	private CSTPProcessor cstpProcessor;

	public StatusInfoDetector(String net, String sta, double[] gain) {
		this.netSta = net + "." + sta;
		this.gain = gain;
		for (int[] mm : minMax) {
			mm[0] = Integer.MAX_VALUE;
			mm[1] = Integer.MIN_VALUE;
		}
	}

	public void setCstpProcessor(CSTPProcessor cstpProcessor) {
		this.cstpProcessor = cstpProcessor;
	}

	private long currentTime = 0;

	private void printProcessStatus(final MiniSeedRecord m) {
		// Logs at most once every 30 s.
		if (System.currentTimeMillis() > currentTime + 30000) {
			logger.info("Processing " + m);
			currentTime = System.currentTimeMillis();
		}
	}

	@Override
	public void feed(MiniSeedRecord m) {
		if (logger.isDebugEnabled()) {
			printProcessStatus(m);
		}
		if (m.getCaliFlag() != 0) {
			return;
		}
		detect(m);
	}

	private void detect(MiniSeedRecord m) {
		int ch = 0;
		// Channels ending in "SHZ" map to index 3 and are skipped, E maps to 1, N maps to 2 and
		// any other channel maps to ud, index 0.
		if (m.getChannel().endsWith("SHZ")) {
			ch = 3;
		} else if (m.getChannel().endsWith("E")) {
			ch = 1;
		} else if (m.getChannel().endsWith("N")) {
			ch = 2;
		} else {
			ch = 0;
		}
		if (ch == 3) { // 不检测Z
			return;
		}

		long st = (long) (m.getStartTime() * 1000); // 换算到ms
		srate = (int) m.getSampleRate();
		int nsamp = m.getNumSamples();
		// Integer division, so 100 Hz gives 10 ms and 200 Hz gives 5 ms.
		final int stepMs = 1000 / srate;

		int[] samp = m.getData();
		for (int i = 0; i < nsamp; i++) {
			// Time 1234567890 ms gives second 1234567, slot n 7 and window key 1234560.
			long sec10 = (st + i * stepMs) / 1000;
			int n = (int) (sec10 % 10);
			sec10 /= 10;
			sec10 *= 10;

			StatusInfoPacket si = pending.get(sec10);
			if (si == null) {
				si = new StatusInfoPacket(0, netSta, (int) sec10, 10);
				pending.put(sec10, si);
			}
			// 计算ms是整秒附近的数无效
			if (Math.abs((st + i * stepMs) % 1000 - (1000 - stepMs + stepMs / 2)) <= stepMs / 2) {
				// Peak-to-peak divided by gain, times 1000. For example, max 500, min −500 and
				// gain 2 give 500000.
				int diff = (int) (((minMax[ch][1] - minMax[ch][0]) / gain[ch] * 1000));

				if (ch == 0) {
					si.ud[n] = diff;
				} else if (ch == 1) {
					si.ew[n] = diff;
				} else if (ch == 2) {
					si.ns[n] = diff;
				}
				minMax[ch][0] = Integer.MAX_VALUE;
				minMax[ch][1] = Integer.MIN_VALUE;
			} else {
				if (samp[i] < minMax[ch][0]) {
					minMax[ch][0] = samp[i];
				}
				if (samp[i] > minMax[ch][1]) {
					minMax[ch][1] = samp[i]; // 此中参数需要查看仪器说明书
				}
			}
		}

		long now = System.currentTimeMillis() / 1000;
		Set<Long> todelete = new HashSet<Long>();
		for (Long k : pending.keySet()) {
			StatusInfoPacket si = pending.get(k);
			boolean ready = true;
			for (int i = 0; i < si.length; i++) {
				if (si.ud[i] < 0 || si.ew[i] < 0 || si.ns[i] < 0) {
					ready = false;
					break;
				}
			}
			if (ready) {
				todelete.add(k);
				logger.info(si);
				cstpProcessor.add(si.toBytes());
			}
			// 半小时没有完成，直接抛弃
			if (k + 1800 < now) {
				todelete.add(k);
			}
		}
		for (Long key : todelete) {
			pending.remove(key);
		}
	}

	@Override
	public void sendOnlinePick(ChannelLocator cl, int online, double ct) {
	}

	/**
	 * Each DataFrame is converted and passed through feed(), so calibration records are skipped
	 * here as well.
	 */
	public void dataFrameEvent(DataFrameEvent e) {
		DataFrame[] dfs = e.getValue();
		for (DataFrame df : dfs) {
			feed(df.toMiniSeedRecord());
		}
	}
}
