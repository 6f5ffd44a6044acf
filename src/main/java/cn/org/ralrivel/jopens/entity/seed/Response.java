/*
 * Pairs a stage number with its blockette 58 gain; Channel.findResponse looks stages up by that
 * number.
 */
package cn.org.ralrivel.jopens.entity.seed;

/** One stage of a channel's response. */
public class Response {

	private int stage;
	private Blockette058 blockette058;

	public Response(int stage, Blockette058 blockette058) {
		this.stage = stage;
		this.blockette058 = blockette058;
	}

	public int getStage() {
		return stage;
	}

	public Blockette058 getBlockette058() {
		return blockette058;
	}
}
