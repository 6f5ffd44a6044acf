package cn.org.ralrivel.rts.murdock;

/**
 * x must hold ring+point samples; filtered output starts at index 0, overwriting older history.
 */
public interface Filter {
    /**
     *
     * @param point: number of points to be filtered
     * @param ring: how much ring array to reserve for later use by the detector and assembly: the input/output should contain this many more unfiltered data. This number depends on the filter algorithms and how much memory documenting the process is wanted.
     */
    public boolean filt(int point, int ring, int[] x);
}
