/*
 * Checks PitchScrew with Ratio 1.5 on a 450 Hz tone at Quality 1 to 3, reusing one plug-in per
 * quality across its settings. At Strength 0 the output must equal the input within 1e-3. At
 * Strength 1 the shifted line must dominate: at 675 Hz with Step 0, and at the semitone 659.26 Hz
 * with Step 1.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class PitchScrewTest {

	private static final int LENGTH = 14336;

	/** The line stands 20 dB above each other frequency in the output. */
	private static void assertLine(PitchScrew plugin, float[] input, double line,
			double... others) {
		// Each call runs the plug-in again in blocks of 512 and measures the left output over
		// samples 4096 to 12288. There the line must beat every listed frequency by 20 dB.
		float[] output = run(plugin, new float[][] { input, input }, 512)[0];
		for (double other : others) {
			assertTrue(db(output, line, 4096, 12288) > db(output, other, 4096, 12288) + 20,
					line + " Hz over " + other + " Hz");
		}
	}

	@Test
	void strengthMixesDryAndShiftedAndStepPutsThePitchOnSemitones() throws Exception {
		// 450 Hz shifted by 1.5 is 675 Hz; the nearest semitone from 440 Hz is 659.26 Hz.
		float[] tone = sine(450, LENGTH);
		for (int quality = 1; quality <= 3; quality++) {
			PitchScrew plugin = open(PitchScrew.class);
			set(plugin, "Quality", Integer.toString(quality));
			set(plugin, "Ratio", "1.5");
			set(plugin, "Strength", "0");
			// With Strength 0 the plug-in's output must match the tone sample by sample, with no
			// shift.
			assertArrayEquals(tone, run(plugin, new float[][] { tone, null }, 512)[0], 1e-3f);
			set(plugin, "Strength", "1");
			set(plugin, "Step", "0");
			assertLine(plugin, tone, 675, 659.26, 450);
			set(plugin, "Step", "1");
			assertLine(plugin, tone, 659.26, 675, 450);
		}
	}
}
