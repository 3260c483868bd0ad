package org.welrano.decklight.bouncelets.audio;

/**
 * Delay line of a fixed number of samples.
 */
public class Buffer {

	private float[] ring;
	private int index;

	public Buffer(int size) {
		setSize(size);
	}

	/**
	 * Changes the delay; the line restarts from silence when the size changes.
	 */
	public void setSize(int size) {
		if (ring == null || ring.length != size) {
			ring = new float[size];
			index = 0;
		}
	}

	/**
	 * Replaces each sample of the array by the one pushed size samples earlier.
	 */
	public void pushArray(float[] data) {
		if (ring.length == 0) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			float delayed = ring[index];
			ring[index] = data[i];
			data[i] = delayed;
			index = (index + 1) % ring.length;
		}
	}
}
