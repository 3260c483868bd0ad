/*
 * Checks StableUnstable on the harness tone plus noise. The defaults keep the tone within 1 dB and
 * cut the noise by 6 dB, and Stable 0 with Unstable 1 drops the tone by 40 dB while keeping the
 * noise within 3 dB.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class StableUnstableTest {

	@Test
	void toneIsStableNoiseIsUnstable() throws Exception {
		float[] input = input(false);
		double[] in = levels(input);
		double[] stable = levels(process(StableUnstable.class, input));
		double[] unstable = levels(process(StableUnstable.class, input, "Stable Level=0",
				"Unstable Level=1"));
		assertTrue(stable[0] > in[0] - 1 && stable[1] < in[1] - 6);
		assertTrue(unstable[0] < in[0] - 40 && unstable[1] > in[1] - 3);
	}
}
