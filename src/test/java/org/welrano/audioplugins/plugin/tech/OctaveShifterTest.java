/*
 * Checks OctaveShifter's Strength on a 440 Hz stereo tone and on a single click, using a fresh
 * plug-in each time, blocks of 100 samples and only the left output. At Strength 1 the octave at
 * 880 Hz dominates and the dry line is gone. At Strength 0.5 both lines sit near -9 dB, and the
 * click comes back at its own index.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class OctaveShifterTest {

	/**
	 * Opens a new plug-in on each call, so no setting carries over between runs.
	 */
	private static float[] process(String strength, float[] left, float[] right) throws Exception {
		OctaveShifter plugin = open(OctaveShifter.class);
		set(plugin, "Strength", strength);
		return run(plugin, new float[][] { left, right }, 100)[0];
	}

	@Test
	void strengthMixesTheOctaveWithTheAlignedDryTone() throws Exception {
		int length = 16384;
		float[] tone = sine(440, length);
		float[] wet = process("1", tone, tone);
		assertTrue(db(wet, 880, 6000, length) > -7);
		assertTrue(db(wet, 440, 6000, length) < -60);
		float[] half = process("0.5", tone, tone);
		assertEquals(-9, db(half, 880, 6000, length), 1);
		assertEquals(-9, db(half, 440, 6000, length), 1);
		// A click comes out of the octave path at half height; with the dry click delayed by the
		// same latency it makes one click of sqrt(0.5) * (1 + 0.5).
		float[] click = new float[length];
		click[10000] = 1;
		// A null right channel is passed, so only the left click goes in.
		float[] out = process("0.5", click, null);
		for (int i = 0; i < length; i++) {
			// Expected value sqrt(0.5) * 1.5 = 0.7071 * 1.5 = 1.061. Every other sample must stay
			// within 0.01 of zero, so any spread or shift of the click fails.
			assertEquals(i == 10000 ? 1.061 : 0, out[i], 0.01, "sample " + i);
		}
	}
}
