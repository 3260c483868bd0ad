package org.welrano.decklight.bouncelets.audio.base;

import java.util.Arrays;

/**
 * How a block was cut from the stream: its analysis window, the overlapping factor of the
 * windows and the zero padding applied before the FFT. The window counts as modified until a
 * stage clears it.
 */
public class WindowInfo {

	private float[] window;
	private PowerOf2 overlapping;
	private PowerOf2 zeroPadding = PowerOf2.p1;
	private boolean windowModified = true;

	public WindowInfo(float[] window, PowerOf2 overlapping) {
		this.window = window;
		this.overlapping = overlapping;
	}

	public WindowInfo(WindowInfo other) {
		copyFrom(other);
	}

	/**
	 * Blocks cut one after the other with no window.
	 */
	public static WindowInfo noWindow(int size) {
		float[] window = new float[size];
		Arrays.fill(window, 1f);
		return new WindowInfo(window, PowerOf2.p1);
	}

	public void copyFrom(WindowInfo other) {
		this.window = other.window;
		this.overlapping = other.overlapping;
		this.zeroPadding = other.zeroPadding;
		this.windowModified = other.windowModified;
	}

	public float[] getWindow() {
		return window;
	}

	public PowerOf2 getOverlapping() {
		return overlapping;
	}

	public PowerOf2 getZeroPadding() {
		return zeroPadding;
	}

	public void setZeroPadding(PowerOf2 zeroPadding) {
		this.zeroPadding = zeroPadding;
	}

	public boolean isWindowModified() {
		return windowModified;
	}

	public void setWindowModified(boolean windowModified) {
		this.windowModified = windowModified;
	}
}
