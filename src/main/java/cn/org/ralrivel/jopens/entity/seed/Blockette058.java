package cn.org.ralrivel.jopens.entity.seed;

/** Channel sensitivity/gain blockette of one response stage (stage 0: the whole channel). */
public class Blockette058 {

	private double sensitivity;

	public Blockette058(double sensitivity) {
		this.sensitivity = sensitivity;
	}

	public double getSensitivity() {
		return sensitivity;
	}
}
