/*
 * Checks that RingModulation multiplies the input by a sine at the RM Frequency, giving difference
 * and sum lines and no carrier, for stereo and mono input. It also checks that the text entry
 * refuses a non-number. The shared check looks both at the spectrum and directly at the first
 * samples.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class RingModulationTest {

	private static final int LENGTH = 16384;

	/**
	 * 1 kHz times a 100 Hz sine: lines at 900 and 1100 Hz, none left at 1 kHz.
	 */
	private static void assertModulated(float[] input, float[] output) {
		// Two 8192-sample windows are tested, one at the start and one at the end, so the product
		// must hold from the first block and stay so.
		for (int from : new int[] { 0, LENGTH - 8192 }) {
			double carrier = db(output, 1000, from, from + 8192);
			double lower = db(output, 900, from, from + 8192);
			double upper = db(output, 1100, from, from + 8192);
			assertTrue(lower > -15 && upper > -15, lower + " / " + upper + " dB");
			// The 1 kHz line must be 20 dB below the weaker sideband, e.g. sidebands at -12 and
			// -13 dB allow at most -33 dB at 1 kHz.
			assertTrue(carrier < Math.min(lower, upper) - 20, carrier + " dB at 1 kHz");
		}
		// The first block already carries the product, not the raw input.
		for (int i = 0; i < 512; i++) {
			// The expected sample assumes the modulating sine has unit amplitude and starts at
			// phase zero at sample 0. A delayed or offset modulator fails this within 1e-4.
			float expected = (float) (input[i] * Math.sin(2 * Math.PI * 100 * i / RATE));
			assertEquals(expected, output[i], 1e-4, "sample " + i);
		}
	}

	@Test
	void stereoSineGetsSidebands() throws Exception {
		RingModulation plugin = open(RingModulation.class);
		set(plugin, "RM Frequency", "100");
		float[] input = sine(1000, LENGTH);
		float[][] output = run(plugin, new float[][] { input, input }, 441);
		assertModulated(input, output[0]);
		assertModulated(input, output[1]);
	}

	@Test
	void monoInputWorks() throws Exception {
		RingModulation plugin = open(RingModulation.class);
		set(plugin, "RM Frequency", "100");
		float[] input = sine(1000, LENGTH);
		// Same check with null as the right channel; only the left output is tested.
		assertModulated(input, run(plugin, new float[][] { input, null }, 441)[0]);
	}

	@Test
	void textEntryRejectsGarbage() throws Exception {
		RingModulation plugin = open(RingModulation.class);
		int index = index(plugin, "RM Frequency");
		set(plugin, "RM Frequency", "250");
		float before = plugin.getParameter(index);
		assertFalse(plugin.string2Parameter(index, "abc"));
		assertEquals(before, plugin.getParameter(index));
		// After the refused text, the display still shows the set value with three decimals.
		assertEquals("250.000", plugin.getParameterDisplay(index));
	}
}
