/*
 * Feeds a one-second 1 kHz sine with a constant 0.25 offset, mono, at two Speed settings. It
 * checks that the output level rises and falls once per speed period and that the offset does not
 * pass through.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class HelicopterTest {

	@Test
	void monoToneIsChoppedAtTheSpeedWithoutOffset() throws Exception {
		float[] input = sine(1000, RATE);
		for (int i = 0; i < RATE; i++) {
			// The constant offset is what the zero-mean check at the end tests against.
			input[i] += 0.25f;
		}
		for (int speed : new int[] { 5, 20 }) {
			Helicopter plugin = open(Helicopter.class);
			set(plugin, "Speed", Integer.toString(speed));
			float[] output = run(plugin, new float[][] { input, null }, 100)[0];
			// At speed 20 one period is RATE / 20 samples; the windows start at mid-signal to skip
			// the onset.
			int period = RATE / speed;
			double loudest = -300, softest = 0;
			for (int from = RATE / 2; from < RATE / 2 + period; from += 100) {
				double level = rmsDb(output, from, from + 100);
				// Each 100-sample window must match, within 0.1 dB, the window one period later,
				// so the chopping repeats exactly at the speed.
				assertEquals(level, rmsDb(output, from + period, from + period + 100), 0.1);
				loudest = Math.max(loudest, level);
				softest = Math.min(softest, level);
			}
			assertTrue(loudest - softest > 15, speed + " Hz: " + softest + " to " + loudest + " dB");
			double sum = 0;
			// Averaging over two whole periods lets the chop itself cancel, so a mean near 0 shows
			// the 0.25 offset removed.
			for (int i = RATE / 2; i < RATE / 2 + 2 * period; i++) {
				sum += output[i];
			}
			assertEquals(0, sum / (2 * period), 0.005, speed + " Hz");
		}
	}
}
