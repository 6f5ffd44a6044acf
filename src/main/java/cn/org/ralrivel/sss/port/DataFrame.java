package cn.org.ralrivel.sss.port;

import cn.org.ralrivel.seis.ChannelLocator;

import edu.iris.miniseedutils.steim.MiniSeedRecord;

import java.time.Instant;

/**
 * One block of samples of one channel as an acquisition port delivers it: start time (epoch seconds
 * and nanoseconds), sample rate, calibration flag (0 none, 1 pulse, 2 sine, other unknown).
 */
public class DataFrame {
	private ChannelLocator channelLocator;
	public long time;
	public int ns;
	public int flag;
	public double sampleRate;
	public int[] data;

	public DataFrame(ChannelLocator cl, long time, int ns, double sampleRate, int flag, int[] data) {
		this.channelLocator = cl;
		this.time = time;
		this.ns = ns;
		this.sampleRate = sampleRate;
		this.flag = flag;
		this.data = data;
	}

	public ChannelLocator getChannelLocator() {
		return channelLocator;
	}

	public MiniSeedRecord toMiniSeedRecord() {
		ChannelLocator cl = channelLocator;
		return new MiniSeedRecord(cl.getNetCode(), cl.getStationCode(), cl.getLocID(), cl.getChanCode(),
				time + ns / 1e9, sampleRate, data, flag);
	}

	public String toString() {
		return channelLocator + " " + Instant.ofEpochSecond(time, ns) + " " + data.length + " samples at "
				+ sampleRate + " Hz" + (flag != 0 ? " cali " + flag : "");
	}
}
