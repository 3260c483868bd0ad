/*
 * Checks CmplxAverageBuffer's mean over its slots, using values v - v·i so the imaginary part
 * mirrors the real one. It also checks how setSize fills new slots.
 */
package org.welrano.decklight.bouncelets.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.welrano.common.math.Cmplx;

class CmplxAverageBufferTest {

	private static void push(CmplxAverageBuffer buffer, float value) {
		buffer.push(new Cmplx(value, -value));
	}

	private static void assertAverage(float expected, CmplxAverageBuffer buffer) {
		Cmplx average = buffer.getAverage();
		assertEquals(expected, average.re, 1e-5);
		assertEquals(-expected, average.im, 1e-5);
	}

	@Test
	void runningAverageAndGrowingKeepOrder() {
		CmplxAverageBuffer buffer = new CmplxAverageBuffer(4);
		push(buffer, 8);
		// A fresh buffer averages over all 4 slots, with unfilled ones counting as zero: 8 / 4 =
		// 2.
		assertAverage(2, buffer);
		for (int value = 1; value <= 4; value++) {
			push(buffer, value);
		}
		// 8 has dropped out
		assertAverage(2.5f, buffer);

		// Growing to 6 keeps the mean: (10 + 2 × 2.5) / 6 = 2.5.
		buffer.setSize(6);
		assertAverage(2.5f, buffer);
		// the two new slots hold the former average and go first, then 1, then 2
		push(buffer, 10);
		assertAverage((10 + 2.5f + 1 + 2 + 3 + 4) / 6, buffer);
		push(buffer, 10);
		assertAverage((20 + 1 + 2 + 3 + 4) / 6f, buffer);
		push(buffer, 10);
		assertAverage((30 + 2 + 3 + 4) / 6f, buffer);
		push(buffer, 10);
		assertAverage((40 + 3 + 4) / 6f, buffer);
	}
}
