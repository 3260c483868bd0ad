/*
 * Checks SpectralCompander at qualities 1 to 3. Factor 2 must widen the harness input's
 * tone-to-noise gap by over 20 dB, and Factor 0.5 must narrow it by over 5 dB. At Factors 0.25 and
 * 0.5, both a bare tone and the tone with noise must keep their RMS level within 3 dB, with every
 * sample below magnitude 1.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.sine;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class SpectralCompanderTest {

	@Test
	void factorSetsTheContrastOfPeaksToFloor() throws Exception {
		float[] input = input(false);
		double[] in = levels(input);
		for (String quality : new String[] { "1", "2", "3" }) {
			double[] expanded = levels(process(SpectralCompander.class, input, "Quality=" + quality,
					"Factor=2"));
			double[] compressed = levels(process(SpectralCompander.class, input, "Quality=" + quality,
					"Factor=0.5"));
			// in[0] - in[1] is the input's tone level minus its noise level in dB, both taken from
			// levels.
			assertTrue(expanded[0] - expanded[1] > in[0] - in[1] + 20, quality);
			assertTrue(compressed[0] - compressed[1] < in[0] - in[1] - 5, quality);
		}
	}

	@Test
	void compressionKeepsTheLevelOfToneAndOfToneWithNoise() throws Exception {
		for (float[] signal : new float[][] { sine(440, RATE), input(false) }) {
			double in = rmsDb(signal, RATE / 4, RATE);
			for (String quality : new String[] { "1", "2", "3" }) {
				for (String factor : new String[] { "0.25", "0.5" }) {
					float[] output = process(SpectralCompander.class, signal, "Quality=" + quality,
							"Factor=" + factor);
					// The peak is taken over the whole output, including the first quarter that
					// the RMS check leaves out.
					float peak = 0;
					for (float sample : output) {
						peak = Math.max(peak, Math.abs(sample));
					}
					assertTrue(Math.abs(rmsDb(output, RATE / 4, RATE) - in) < 3 && peak < 1,
							quality + " " + factor + ": peak " + peak);
				}
			}
		}
	}
}
