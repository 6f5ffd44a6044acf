package cn.org.ralrivel.seis.evtformat.seed;

import cn.org.ralrivel.seis.ChannelLocator;
import cn.org.ralrivel.sss.client.SSSClient;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The live stream server as a source: its channels with their sample rates. A live stream has no
 * past to fetch, so the span and prefetch size are not used and no records are read.
 */
public class SSSSeedVolumePlugin implements SeedVolumePlugin {
	static Logger logger = Logger.getLogger(SSSSeedVolumePlugin.class);

	private SSSClient client;

	public void cleanUpSource() {
	}

	public void setSource(Date start, Date end) {
	}

	public void setPreFetchSize(int seconds) {
	}

	public boolean read(SeedVolume v) {
		try {
			client.connect();
			for (Map.Entry<ChannelLocator, Double> c : client.getChannels().entrySet())
				v.addChannel(c.getKey(), c.getValue());
			return true;
		} catch (IOException e) {
			logger.error("No channel list from the stream server: " + e.getMessage());
			return false;
		}
	}

	public void setClient(SSSClient client) {
		this.client = client;
	}
}
