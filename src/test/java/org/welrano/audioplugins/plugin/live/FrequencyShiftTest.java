/*
 * Checks that the live FrequencyShift plugin moves a 1 kHz sine by the set number of hertz, up or
 * down, on stereo and on mono input, and that its Shift text entry refuses a non-number. Each case
 * opens a fresh instance, sets parameters by name through the harness, runs the input through and
 * reads spectral levels from the output.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class FrequencyShiftTest {

	private static final int LENGTH = 16384;

	/**
	 * Only the last 8192 samples are measured, so any start-up transient is outside the window.
	 * The moved line must be above -8 dB and at least 20 dB over what remains at 1 kHz, e.g. -6 dB
	 * against -30 dB passes.
	 */
	private static void assertMoved(float[] output, double to) {
		double moved = db(output, to, LENGTH - 8192, LENGTH);
		double left = db(output, 1000, LENGTH - 8192, LENGTH);
		assertTrue(moved > -8 && moved > left + 20, moved + " dB at " + to + " Hz, " + left + " dB at 1 kHz");
	}

	@Test
	void sineMovesUpInStereoAndDownInMono() throws Exception {
		float[] input = sine(1000, LENGTH);
		FrequencyShift plugin = open(FrequencyShift.class);
		set(plugin, "Shift", "100");
		float[][] output = run(plugin, new float[][] { input, input }, 441);
		assertMoved(output[0], 1100);
		assertMoved(output[1], 1100);

		// A new instance is opened so no state from the +100 Hz run carries into the downward
		// case, which passes null as the right channel.
		plugin = open(FrequencyShift.class);
		set(plugin, "Shift", "-100");
		assertMoved(run(plugin, new float[][] { input, null }, 1000)[0], 900);
	}

	@Test
	void textEntryRejectsGarbage() throws Exception {
		FrequencyShift plugin = open(FrequencyShift.class);
		int index = index(plugin, "Shift");
		set(plugin, "Shift", "-25");
		float before = plugin.getParameter(index);
		// After the refused text, both the raw value and the display, printed with three decimals,
		// must still show -25.
		assertFalse(plugin.string2Parameter(index, "up"));
		assertEquals(before, plugin.getParameter(index));
		assertEquals("-25.000", plugin.getParameterDisplay(index));
	}
}
