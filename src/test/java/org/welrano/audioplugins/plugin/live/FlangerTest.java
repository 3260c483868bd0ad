/*
 * Tests Flanger at 44.1 kHz by its 1 kHz gain in 4096-sample windows. The first test checks that
 * notches sweep at the set rate with the two channels offset in time. The second checks that
 * Strength 0 passes mono input unchanged and that refused text leaves a parameter as it was.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.noise;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import org.junit.jupiter.api.Test;

class FlangerTest {

	/**
	 * Gain [dB] at 1 kHz around the given second.
	 */
	private static double gain(float[] input, float[] output, double second) {
		// The window is centred on the given second, so second 1 starts at 44100 - 2048 = 42052.
		// Gain is the output level minus the input level.
		int from = (int) (second * RATE) - 2048;
		return db(output, 1000, from, from + 4096) - db(input, 1000, from, from + 4096);
	}

	@Test
	void notchesSweepAtTheRateAndSkewOffsetsTheChannels() throws Exception {
		Flanger plugin = open(Flanger.class);
		// Delay 0.5 ms at the start of a period (notch at 1 kHz), 3 ms half a period later (peak).
		set(plugin, "Rate", "0.5");
		set(plugin, "Depth", "2.5");
		set(plugin, "Strength", "1");
		set(plugin, "Skew", "0.5");
		// 2.5 s of noise leaves a full window around both 1 s and 2 s.
		float[] input = noise(0.5, RATE * 5 / 2, 1);
		float[][] output = run(plugin, new float[][] { input, input }, 441);
		for (double second : new double[] { 1, 2 }) {
			double left = gain(input, output[0], second);
			double right = gain(input, output[1], second);
			// At 2 s the left channel sits in the notch and the right at the peak, and at 1 s they
			// swap, so the channels are half a period apart.
			double notch = (second == 2 ? left : right);
			double peak = (second == 2 ? right : left);
			assertTrue(notch < -20 && peak > -3, second + " s: " + left + " / " + right + " dB");
		}
	}

	@Test
	void strengthZeroLeavesMonoUnchangedAndTextIsChecked() throws Exception {
		Flanger plugin = open(Flanger.class);
		set(plugin, "Strength", "0");
		float[] input = noise(0.5, 16384, 2);
		// A null right channel stands for mono input, and the left output must match the input
		// within 1e-6.
		assertArrayEquals(input, run(plugin, new float[][] { input, null }, 1000)[0], 1e-6f);
		int rate = index(plugin, "Rate");
		float before = plugin.getParameter(rate);
		// Text that cannot be parsed is refused, and the stored value stays as it was.
		assertFalse(plugin.string2Parameter(rate, "fast"));
		assertEquals(before, plugin.getParameter(rate));
	}
}
