/*
 * Checks, in each Quality, that MelodyExtract sends a tone to the foreground and noise to the
 * background, using the split harness's input and its two-level measurement. levels[0] must stay
 * with the foreground output and levels[1] with the background. It also covers the Amount setting
 * and its text entry.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class MelodyExtractTest {

	@Test
	void foregroundTakesTheToneAndBackgroundTheNoise() throws Exception {
		float[] input = input(false);
		double[] in = levels(input);
		for (String quality : new String[] { "1", "2", "3" }) {
			double[] melody = levels(process(MelodyExtract.class, input, "Quality=" + quality,
					"Foreground Level=1", "Background Level=0"));
			// With no level settings, the default output must keep the second level within 1 dB of
			// the input and the first at least 10 dB below the foreground run.
			double[] background = levels(process(MelodyExtract.class, input, "Quality=" + quality));
			// Foreground only must keep the first level within 1 dB and cut the second by over 20
			// dB.
			assertTrue(melody[0] > in[0] - 1 && melody[1] < in[1] - 20, quality);
			assertTrue(background[0] < melody[0] - 10 && background[1] > in[1] - 1, quality);
		}
		double[] more = levels(process(MelodyExtract.class, input, "Foreground Level=1",
				"Background Level=0", "Amount=1"));
		// With Amount 1, the foreground-only output keeps the second level within 3 dB of the
		// input.
		assertTrue(more[1] > in[1] - 3);
		MelodyExtract plugin = open(MelodyExtract.class);
		// Text that is not a number is refused for Amount.
		assertFalse(plugin.string2Parameter(index(plugin, "Amount"), "a lot"));
	}
}
