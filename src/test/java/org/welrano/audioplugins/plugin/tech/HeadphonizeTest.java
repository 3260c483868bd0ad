/*
 * Puts a tone only in the left input and checks, in each Quality, that Headphonize feeds the right
 * output a copy of the left delayed by an amount set by Aperture and scaled by Distance. It also
 * checks that changing Quality keeps those settings and the reported delay.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class HeadphonizeTest {

	private static final int LENGTH = 12288;

	/** Runs a 440 Hz tone in the left channel; returns the lag [samples] of right behind left. */
	private static int lag(Headphonize plugin, double[] rightOverLeft) {
		// The helper gives two results: the right-over-left level difference at 440 Hz goes into
		// rightOverLeft[0], and the lag is returned.
		float[][] output = run(plugin, new float[][] { sine(440, LENGTH), new float[LENGTH] }, 512);
		rightOverLeft[0] = db(output[1], 440, 4096, LENGTH) - db(output[0], 440, 4096, LENGTH);
		int best = 0;
		double bestSum = 0;
		// Tries lags 0 to 59 and keeps the one with the largest positive cross-correlation from
		// sample 4096 on; with no positive sum it returns 0.
		for (int lag = 0; lag < 60; lag++) {
			double sum = 0;
			for (int i = 4096; i < LENGTH; i++) {
				sum += output[1][i] * output[0][i - lag];
			}
			if (sum > bestSum) {
				best = lag;
				bestSum = sum;
			}
		}
		return best;
	}

	@Test
	void rightGetsTheLeftDelayedByTheApertureInEveryQuality() throws Exception {
		double[] rightOverLeft = new double[1];
		for (int quality = 1; quality <= 3; quality++) {
			Headphonize plugin = open(Headphonize.class);
			set(plugin, "Aperture", "45");
			set(plugin, "Distance", "1");
			// The switch rebuilds the graph, keeps aperture and distance and the reported delay.
			set(plugin, "Quality", Integer.toString(quality));
			assertEquals(Integer.toString(quality), plugin.getParameterDisplay(index(plugin, "Quality")));
			assertEquals(8928 + 512, plugin.getInitialDelay());
			// Aperture 45 must give a lag of 15 samples within 1, with equal levels within 1 dB;
			// Aperture 90 must give 31.
			assertEquals(15, lag(plugin, rightOverLeft), 1);
			assertEquals(0, rightOverLeft[0], 1, "quality " + quality);
			set(plugin, "Aperture", "90");
			assertEquals(31, lag(plugin, rightOverLeft), 1);
			set(plugin, "Distance", "0");
			// Only the level is checked here: with Distance 0 the right output must be 40 dB below
			// the left.
			lag(plugin, rightOverLeft);
			assertTrue(rightOverLeft[0] < -40, "quality " + quality);
		}
	}
}
