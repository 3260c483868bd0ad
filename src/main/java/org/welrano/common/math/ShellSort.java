package org.welrano.common.math;

public class ShellSort {

	/**
	 * Orders the first count entries of idx so that values[idx[0]] is the loudest and the values
	 * fall from there. The values themselves are not moved.
	 */
	public static void sort(int[] idx, float[] values, int count) {
		int gap = 1;
		while (gap < count / 3) {
			gap = gap * 3 + 1;
		}
		for (; gap > 0; gap /= 3) {
			for (int i = gap; i < count; i++) {
				int moved = idx[i];
				float level = values[moved];
				int j = i;
				while (j >= gap && values[idx[j - gap]] < level) {
					idx[j] = idx[j - gap];
					j -= gap;
				}
				idx[j] = moved;
			}
		}
	}
}
