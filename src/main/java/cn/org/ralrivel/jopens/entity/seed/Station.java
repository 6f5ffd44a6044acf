package cn.org.ralrivel.jopens.entity.seed;

import java.util.ArrayList;
import java.util.List;

/** A station of a dataless volume with its channels. */
public class Station {

	private Blockette050 blockette050;
	private List<Channel> channel = new ArrayList<Channel>();

	public Station(Blockette050 blockette050) {
		this.blockette050 = blockette050;
	}

	public Blockette050 getBlockette050() {
		return blockette050;
	}

	public List<Channel> getChannel() {
		return channel;
	}
}
