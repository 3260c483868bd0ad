/*
 * Checks that GhostDance turns a vowel into ghost voices whose density and level rise with Number
 * Of Ghosts, and that formants shape their spectrum. It also checks that each output channel
 * follows only its own input channel.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.plugin.tech.WhisperizationTest.level;
import static org.welrano.audioplugins.plugin.tech.WhisperizationTest.vowel;

import org.junit.jupiter.api.Test;

class GhostDanceTest {

	@Test
	void formantsShapeGhostsWhoseNumberSetsDensityAndLevel() throws Exception {
		float[] input = vowel(8820, 79380, 2 * RATE);
		String[] numbers = { "0.2", "2" };
		double[] levels = new double[2];
		int[] loud = new int[2];
		for (int k = 0; k < 2; k++) {
			GhostDance plugin = open(GhostDance.class);
			// The formants are taken 4 s late, and the host is told so: aligned output follows
			// the input.
			assertTrue(plugin.getInitialDelay() > 4 * RATE);
			set(plugin, "Number Of Ghosts", numbers[k]);
			float[] output = run(plugin, new float[][] { input, input }, 512)[0];
			// The first 4410 samples must be silent, below -100 dB.
			assertTrue(rmsDb(output, 0, 4410) < -100);
			levels[k] = rmsDb(output, 11025, 74970);
			// Slices of 10 ms within 10 dB of the mean.
			for (int from = 11025; from < 74970; from += 441) {
				// (74970 - 11025) / 441 = 145 slices; each counts as loud if it is within 10 dB of
				// the mean level.
				loud[k] += (rmsDb(output, from, from + 441) > levels[k] - 10 ? 1 : 0);
			}
			if (k == 1) {
				// With 2 ghosts, the 1000 Hz level must exceed the 3000 Hz level by 30 dB.
				assertTrue(level(output, 1000, 11025, 74970) - level(output, 3000, 11025, 74970) > 30);
			}
		}
		// With 0.2 ghosts fewer than 116 of the 145 slices may be loud, and with 2 more than 130
		// must be. The mean level must also rise by over 5 dB.
		assertTrue(loud[0] < 116 && loud[1] > 130, loud[0] + " / " + loud[1] + " of 145");
		assertTrue(levels[1] > levels[0] + 5, levels[0] + " / " + levels[1] + " dB");
	}

	@Test
	void eachOutputFollowsItsOwnInputChannel() throws Exception {
		float[] right = vowel(8820, 79380, 2 * RATE);
		// The left input is all zeros. Its output must stay 60 dB below the right output, which
		// must be above -40 dB.
		float[][] output = run(open(GhostDance.class), new float[][] { new float[2 * RATE], right }, 512);
		double left = rmsDb(output[0], 11025, 74970);
		double loud = rmsDb(output[1], 11025, 74970);
		assertTrue(loud > -40 && left < loud - 60, left + " / " + loud + " dB");
	}
}
