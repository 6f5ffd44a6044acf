/*
 * Stand-in for the outside library class edu.iris.miniseedutils.steim.MiniSeedRecordDouble (not
 * served by any registry): a window of samples as doubles, start in epoch seconds.
 */
package edu.iris.miniseedutils.steim;

import java.util.Arrays;

public class MiniSeedRecordDouble {

	private double startTime;
	private final double sampleRate;
	private double[] data;

	public MiniSeedRecordDouble(double startTime, double sampleRate, double[] data) {
		this.startTime = startTime;
		this.sampleRate = sampleRate;
		this.data = data;
	}

	public double[] getData() {
		return data;
	}

	public void setData(double[] data) {
		this.data = data;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public int getNumSamples() {
		return data.length;
	}

	public double getStartTime() {
		return startTime;
	}

	/** Keeps the samples from ref + begin to ref + end (both included, clamped to the data). */
	public void cut(double begin, double end, double ref) {
		int n = data.length;
		int i0 = (int) Math.min(n, Math.max(0, Math.round((ref + begin - startTime) * sampleRate)));
		int i1 = (int) Math.min(n, Math.max(i0, Math.round((ref + end - startTime) * sampleRate) + 1));
		data = Arrays.copyOfRange(data, i0, i1);
		startTime += i0 / sampleRate;
	}
}
