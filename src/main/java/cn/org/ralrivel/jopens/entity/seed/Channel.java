/*
 * Groups a channel's blockette 52 with its response stages, which Dataless appends to the
 * package-private list while reading blockettes 58.
 */
package cn.org.ralrivel.jopens.entity.seed;

import java.util.ArrayList;
import java.util.List;

/** A channel of a station with its response stages. */
public class Channel {

	private Blockette052 blockette052;
	List<Response> responses = new ArrayList<Response>();

	public Channel(Blockette052 blockette052) {
		this.blockette052 = blockette052;
	}

	public Blockette052 getBlockette052() {
		return blockette052;
	}

	public Response findResponse(int stage) {
		// Returns the first stage with this number in read order, or null when there is none.
		for (Response r : responses) {
			if (r.getStage() == stage)
				return r;
		}
		return null;
	}
}
