package cn.org.ralrivel.seis.picker;

/**
 * One pick. indices bracket the onset, in samples from the first sample of the picker's last
 * apply() block (negative for onsets in earlier blocks); amplitude is the largest characteristic
 * function value while the pick was confirmed; polarity is 1 (up), -1 (down) or 0. Picks order by
 * onset.
 */
public class PickData implements Comparable<PickData> {
	public double[] indices;
	public double amplitude;
	public int polarity;
	public String name;

	public PickData(double index0, double index1, double amplitude, int polarity) {
		this.indices = new double[] { index0, index1 };
		this.amplitude = amplitude;
		this.polarity = polarity;
	}

	public int compareTo(PickData o) {
		return Double.compare(indices[0], o.indices[0]);
	}

	public String toString() {
		return name + " [" + indices[0] + ", " + indices[1] + "] amp=" + amplitude + " pol=" + polarity;
	}
}
