/*
 * Checks Octaver at the two ends of Strength. At 1, a 440 Hz sine gains a 220 Hz line on both
 * stereo channels; at 0, mono input is passed unchanged. The Strength text entry must refuse a
 * word and keep its value.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

class OctaverTest {

	private static final int LENGTH = 16384;

	@Test
	void strengthOneAddsTheOctaveBelow() throws Exception {
		Octaver plugin = open(Octaver.class);
		set(plugin, "Strength", "1");
		float[] input = sine(440, LENGTH);
		float[][] output = run(plugin, new float[][] { input, input }, 441);
		for (float[] channel : output) {
			// Levels come from the last 8192 samples. The octave must read above -10 dB and the
			// original 440 Hz line within 1 dB of -6 dB, e.g. -6.5 passes and -7.2 fails.
			double octave = db(channel, 220, LENGTH - 8192, LENGTH);
			double tone = db(channel, 440, LENGTH - 8192, LENGTH);
			assertTrue(octave > -10 && Math.abs(tone + 6) < 1, octave + " / " + tone + " dB");
		}
	}

	@Test
	void strengthZeroLeavesMonoUnchangedAndTextIsChecked() throws Exception {
		Octaver plugin = open(Octaver.class);
		set(plugin, "Strength", "0");
		float[] input = sine(440, LENGTH);
		// The 1e-6 tolerance allows only float rounding.
		assertArrayEquals(input, run(plugin, new float[][] { input, null }, 1000)[0], 1e-6f);
		int index = index(plugin, "Strength");
		float before = plugin.getParameter(index);
		// string2Parameter returns false on refusal, and the stored value is compared with the one
		// read before.
		assertFalse(plugin.string2Parameter(index, "loud"));
		assertEquals(before, plugin.getParameter(index));
	}
}
