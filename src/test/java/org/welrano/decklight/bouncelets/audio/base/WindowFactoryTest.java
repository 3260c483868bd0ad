/*
 * Checks WindowFactory: every WindowType at sizes 256 and 2048 has the requested length, finite
 * values and a peak of 1. It also checks the shapes of Hann, HannShrink4 and Kaiser50 in detail.
 */
package org.welrano.decklight.bouncelets.audio.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WindowFactoryTest {

	@Test
	void buildsEveryTypePeakingAtOne() {
		for (int size : new int[] { 256, 2048 }) {
			for (WindowType type : WindowType.values()) {
				float[] w = WindowFactory.getWindow(type, size);
				float max = 0;
				for (float value : w) {
					assertTrue(Float.isFinite(value), type + " " + size);
					max = Math.max(max, value);
				}
				assertEquals(size, w.length);
				assertEquals(1, max, 1e-3, type + " " + size);
			}
		}
	}

	@Test
	void hannIsPeriodic() {
		int size = 1024;
		float[] w = WindowFactory.getWindow(WindowType.Hann, size);
		// A periodic Hann of length N is 0 at index 0 and 1 at N / 2, with w[N - t] = w[t]. A
		// symmetric Hann of even length would have no sample exactly at 1.
		assertEquals(0, w[0], 1e-6);
		assertEquals(1, w[size / 2], 1e-6);
		for (int t = 1; t < size / 4; t++) {
			assertEquals(w[size - t], w[t], 1e-6);
			// copies a quarter apart add up to 2
			assertEquals(2, w[t] + w[t + size / 4] + w[t + size / 2] + w[t + 3 * size / 4], 1e-5);
		}
	}

	@Test
	void hannShrink4IsAQuarterHannInTheMiddle() {
		float[] w = WindowFactory.getWindow(WindowType.HannShrink4, 1024);
		float[] hann = WindowFactory.getWindow(WindowType.Hann, 256);
		for (int t = 0; t < 1024; t++) {
			// Samples 384 to 639 hold a 256-point Hann, the middle quarter of 1024, with zeros on
			// both sides.
			float expected = (t >= 384 && t < 640) ? hann[t - 384] : 0f;
			assertEquals(expected, w[t], 1e-6, "sample " + t);
		}
	}

	@Test
	void kaiser50IsAsWideAsAnAnalysisWindow() {
		float[] w = WindowFactory.getWindow(WindowType.Kaiser50, 1024);
		int above = 0;
		for (float value : w) {
			above += value > 0.5f ? 1 : 0;
		}
		assertTrue(above > 400 && above < 700, "samples above 0.5: " + above);
		assertTrue(w[0] < 0.1f);
	}
}
