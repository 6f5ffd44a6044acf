package cn.org.ralrivel.jopens.entity;

/**
 * Network, station, location and channel codes of a pick or phase: the seismic channel locator,
 * under the name the entities use.
 */
public class ChannelLocator extends cn.org.ralrivel.seis.ChannelLocator {

	private static final long serialVersionUID = 1L;

	public ChannelLocator(String net, String sta, String loc, String chan) {
		super(net, sta, loc, chan);
	}
}
