/*
 * Checks the Mode setting of BeatFilter on a 440 Hz tone with two single-sample clicks. Mode 1
 * keeps the clicks and drops the tone, -1 keeps the tone and drops the clicks, 0 passes the input
 * and 0.5 mixes halfway. The comparisons are sample by sample, so every mode must keep the output
 * in time with the input.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class BeatFilterTest {

	/**
	 * Each call opens a new instance, runs the same signal on both channels and returns the left
	 * output.
	 */
	private static float[] process(String mode, float[] input) throws Exception {
		BeatFilter plugin = open(BeatFilter.class);
		set(plugin, "Mode", mode);
		return run(plugin, new float[][] { input, input }, 300)[0];
	}

	@Test
	void modesKeepTheClicksTheToneOrTheDryInputAligned() throws Exception {
		float[] tone = sine(440, RATE);
		float[] input = tone.clone();
		int[] clicks = { 11025, 33075 };
		for (int click : clicks) {
			input[click] += 1;
		}
		float[] beats = process("1", input);
		float[] steady = process("-1", input);
		// Level measurements skip the first 4410 samples, leaving out the onset.
		assertTrue(db(beats, 440, 4410, RATE) < -40);
		assertEquals(db(tone, 440, 4410, RATE), db(steady, 440, 4410, RATE), 1);
		for (int click : clicks) {
			assertTrue(beats[click] > 0.8, "click kept at " + click);
			assertEquals(tone[click], steady[click], 0.2, "click removed at " + click);
		}
		// Mode 0 must equal the input within 1e-5, with no delay.
		assertArrayEquals(input, process("0", input), 1e-5f);
		float[] half = process("0.5", input);
		for (int i = 0; i < RATE; i++) {
			// Mode 0.5 must be the mean of mode 1 and the dry input at each sample, e.g. beats 0.9
			// and input 1.1 give 1.0.
			assertEquals(0.5f * (beats[i] + input[i]), half[i], 1e-3f, "sample " + i);
		}
	}
}
