package org.welrano.decklight.bouncelets.audio;

import org.welrano.common.math.Cmplx;

/**
 * Running average of the last `size` complex values. The sum is updated on each push instead of
 * being recomputed, so `sum` must always equal the total of the slots.
 */
public class CmplxAverageBuffer {

	private int size;
	private Cmplx[] values;
	private int index;

	private Cmplx sum = new Cmplx();
	private Cmplx result = new Cmplx();

	public CmplxAverageBuffer(int size) {
		this.size = size;
		this.values = Cmplx.newArray(size);
		this.index = 0;
	}

	/**
	 * Adds a value to the end of the history.
	 * 
	 * @param value
	 *            the value to add
	 */
	public void push(Cmplx value) {
		// remove the old value from the sum
		sum.sub(values[index]);
		// replace the value
		values[index].set(value);
		// and add the new one to the sum
		sum.add(value);
		// increment the index
		index++;
		if (index >= size) {
			index = 0;
		}
	}

	/**
	 * @return the average of all values
	 */
	public Cmplx getAverage() {
		result.set(sum);
		// Divides by the full size, no matter how many values have been pushed so far.
		result.mul(1f / size);
		// Returns the shared `result` instance, which the next call overwrites.
		return result;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * resizes the buffer, maintaining the internal order of the elements
	 * 
	 * @param size
	 *            the size to set
	 */
	public void setSize(int size) {
		// no need to resize if it has already this size
		if (size == this.size) {
			return;
		}
		// save the old elements in order
		Cmplx[] old = values;
		// compute the average, before resizing
		Cmplx average = getAverage();
		// generate a new buffer
		this.size = size;
		this.values = Cmplx.newArray(size);
		// copy old elements
		int min = size < old.length ? size : old.length;
		// When growing from 4 to 6 slots, offset is 2: slots 2..5 take the old values in order
		// from `index`, and slots 0..1 are filled with the old average. When shrinking, the
		// newest `min` values are kept.
		int offset = size - min;
		for (int i = 0; i < min; i++) {
			// keep the old order of elements
			values[i + offset].set(old[(index + old.length - min + i) % old.length]);
		}
		// fill with the average the remaining elements
		for (int i = 0; i < offset; i++) {
			values[i].set(average);
		}
		sum.set(0f, 0f); // clear the sum
		// compute the new sum
		for (int i = 0; i < size; i++) {
			sum.add(values[i]);
		}
		// restart from begin
		index = 0;
	}
}
