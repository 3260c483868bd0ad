/*
 * At quality 1 and 2, sets each of STNEqualizer's three levels to zero in turn on the harness
 * input with clicks. The matching part must drop by its own margin, 40 dB for sinuses, 10 for
 * noise and 15 for transients, while the other two parts stay within 1 dB.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class STNEqualizerTest {

	@Test
	void eachLevelRemovesItsPartAndLeavesTheOthers() throws Exception {
		float[] input = input(true);
		double[] in = levels(input);
		String[] names = { "Sinuses Level", "Noise Level", "Transients Level" };
		// The drops are indexed by part, in the same tone, noise, clicks order as the entries
		// returned by levels.
		double[] drops = { 40, 10, 15 };
		for (String quality : new String[] { "1", "2" }) {
			for (int part = 0; part < 3; part++) {
				// Only one level is set to zero; the others keep their defaults.
				double[] out = levels(process(STNEqualizer.class, input, "Quality=" + quality,
						names[part] + "=0"));
				for (int other = 0; other < 3; other++) {
					if (other == part) {
						assertTrue(out[other] < in[other] - drops[part], quality + names[part]);
					} else {
						assertEquals(in[other], out[other], 1, quality + names[part] + other);
					}
				}
			}
		}
	}
}
