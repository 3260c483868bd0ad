/*
 * Feeds Thunderization noise on the left and a 3 kHz tone on the right, both silent for the first
 * 6615 samples, with the band set to 100 to 400 Hz, at qualities 1 to 3. The left output must
 * start silent and peak at 200 Hz over 40 Hz and 1.6 kHz. It must also be louder than the right
 * and swing more than 6 dB across 2205-sample slices. The text high must be refused for Frequency
 * Max.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.noise;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;
import static org.welrano.audioplugins.plugin.tech.WhisperizationTest.level;

import org.junit.jupiter.api.Test;

class ThunderizationTest {

	@Test
	void rumbleStaysInItsBandUnderTheInputFormants() throws Exception {
		// Left: flat formants; right: a single formant at 3 kHz; both silent up to 0.15 s.
		float[] left = noise(0.5, RATE, 1);
		float[] right = sine(3000, RATE);
		for (int i = 0; i < 6615; i++) {
			left[i] = 0;
			right[i] = 0;
		}
		for (int quality = 1; quality <= 3; quality++) {
			Thunderization plugin = open(Thunderization.class);
			set(plugin, "Quality", Integer.toString(quality));
			set(plugin, "Frequency Min", "100");
			set(plugin, "Frequency Max", "400");
			float[][] output = run(plugin, new float[][] { left, right }, 441);
			String label = "quality " + quality;
			// The first 2205 samples lie well inside the silent lead-in, so anything above -100 dB
			// there is sound made from nothing.
			assertTrue(rmsDb(output[0], 0, 2205) < -100, label);
			// Averages windows from sample 8820 to the end, using WhisperizationTest.level.
			double inBand = level(output[0], 200, 8820, RATE);
			assertTrue(inBand - level(output[0], 40, 8820, RATE) > 10, label);
			assertTrue(inBand - level(output[0], 1600, 8820, RATE) > 30, label);
			// The right output, from a lone 3 kHz line, must stay 20 dB under the left output from
			// noise.
			assertTrue(rmsDb(output[1], 8820, RATE) < rmsDb(output[0], 8820, RATE) - 20, label);
			// The levels of 50 ms slices roll.
			double min = 0;
			double max = -300;
			// Slices of 2205 samples from 8820 on; their loudest and softest levels must differ by
			// over 6 dB.
			for (int from = 8820; from < RATE; from += 2205) {
				min = Math.min(min, rmsDb(output[0], from, from + 2205));
				max = Math.max(max, rmsDb(output[0], from, from + 2205));
			}
			assertTrue(max - min > 6, label + ": " + min + ".." + max);
			assertFalse(plugin.string2Parameter(index(plugin, "Frequency Max"), "high"));
		}
	}
}
