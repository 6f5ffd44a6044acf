package cn.org.ralrivel.seis.pca;

import JSci.maths.LinearMath;
import JSci.maths.MaximumIterationsExceededException;
import JSci.maths.matrices.DoubleSquareMatrix;
import JSci.maths.vectors.AbstractDoubleVector;

/**
 * Principal components of three-component particle motion: the covariance of rows start..start+len-1
 * of nez[sample][N, E, Z] (clamped to the array), its largest eigenvalue and, from its eigenvector,
 * the back azimuth of a P wave (up-going motion points away from the source).
 */
public class Polarization {

	private double maxEig;
	private double[] maxVec = new double[3];

	public void calPolarization(double[][] nez, int start, int len) {
		int from = Math.max(0, start), to = Math.min(nez.length, start + len);
		maxEig = 0;
		maxVec = new double[3];
		int n = to - from;
		if (n <= 0)
			return;
		double[] mean = new double[3];
		for (int i = from; i < to; i++)
			for (int k = 0; k < 3; k++)
				mean[k] += nez[i][k] / n;
		double[][] c = new double[3][3];
		for (int i = from; i < to; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					c[j][k] += (nez[i][j] - mean[j]) * (nez[i][k] - mean[k]) / n;
		AbstractDoubleVector[] vec = new AbstractDoubleVector[3];
		double[] eig;
		try {
			eig = LinearMath.eigenSolveSymmetric(new DoubleSquareMatrix(c), vec);
		} catch (MaximumIterationsExceededException e) {
			return;
		}
		int m = 0;
		for (int k = 1; k < 3; k++)
			if (eig[k] > eig[m])
				m = k;
		maxEig = eig[m];
		for (int k = 0; k < 3; k++)
			maxVec[k] = vec[m].getComponent(k);
	}

	public double getMaxEig() {
		return maxEig;
	}

	/** Back azimuth (station to epicentre), degrees clockwise from north, 0 to 360. */
	public double getEQAzi3() {
		double s = maxVec[2] < 0 ? 1 : -1;
		double az = Math.toDegrees(Math.atan2(s * maxVec[1], s * maxVec[0]));
		return az < 0 ? az + 360 : az;
	}
}
