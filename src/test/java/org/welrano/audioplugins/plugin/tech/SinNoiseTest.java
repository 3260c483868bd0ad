/*
 * Checks SinNoise on the harness tone plus noise, without clicks. At each quality, Melody 1 with
 * Noise 0 keeps the tone and cuts the noise by 20 dB, while the defaults do the reverse. A Noise
 * Bias of -10 at default quality still removes the tone but also takes between 3 and 12 dB from
 * the noise.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class SinNoiseTest {

	@Test
	void melodyTakesTheToneNoiseTheRestAndBiasMovesTheSplit() throws Exception {
		float[] input = input(false);
		double[] in = levels(input);
		for (String quality : new String[] { "1", "2", "3" }) {
			double[] melody = levels(process(SinNoise.class, input, "Quality=" + quality,
					"Melody Level=1", "Noise Level=0"));
			double[] noise = levels(process(SinNoise.class, input, "Quality=" + quality));
			assertTrue(melody[0] > in[0] - 1 && melody[1] < in[1] - 20, quality);
			assertTrue(noise[0] < in[0] - 40 && noise[1] > in[1] - 1, quality);
		}
		SinNoise plugin = open(SinNoise.class);
		set(plugin, "Noise Bias", "-10");
		// A stereo run in blocks of 300 with the right output taken, unlike the harness's mono
		// process.
		double[] biased = levels(run(plugin, new float[][] { input, input }, 300)[1]);
		assertTrue(biased[0] < in[0] - 40 && biased[1] < in[1] - 3 && biased[1] > in[1] - 12);
	}
}
