package org.welrano.common.dsp;

/**
 * Running average of the last `size` values, kept as a sum that each push updates.
 */
public class AverageBuffer {

	private int size;
	private double[] values;
	private int index;
	private double sum;

	public AverageBuffer(int size) {
		this.size = size;
		this.values = new double[size];
		this.index = 0;
	}

	/**
	 * Replaces the oldest value by the given one.
	 */
	public void push(double value) {
		sum += value - values[index];
		values[index] = value;
		index++;
		if (index >= size) {
			index = 0;
		}
	}

	/**
	 * @return the sum divided by the full size, however many values have been pushed so far
	 */
	public double getAverage() {
		return sum / size;
	}

	/**
	 * Resizes the buffer keeping the newest values in order. When it grows, the oldest slots take
	 * the former average.
	 */
	public void setSize(int size) {
		if (size == this.size) {
			return;
		}
		double[] old = values;
		double average = getAverage();
		int min = size < old.length ? size : old.length;
		int offset = size - min;
		this.values = new double[size];
		for (int i = 0; i < min; i++) {
			values[offset + i] = old[(index + old.length - min + i) % old.length];
		}
		sum = 0;
		for (int i = 0; i < size; i++) {
			if (i < offset) {
				values[i] = average;
			}
			sum += values[i];
		}
		this.size = size;
		index = 0;
	}
}
