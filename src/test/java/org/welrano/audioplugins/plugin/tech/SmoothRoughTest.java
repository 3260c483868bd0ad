/*
 * Checks SmoothRough on the harness input with clicks. The defaults keep the tone and soften the
 * clicks by 6 dB. Smooth 0 with Rough 1 drops the tone by 40 dB and passes at least 3 dB more
 * click energy than the defaults, and Ratio 0 alone also lets 3 dB more click energy through.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class SmoothRoughTest {

	@Test
	void toneIsSmoothClicksAreRoughAndRatioMovesTheSplit() throws Exception {
		float[] input = input(true);
		double[] in = levels(input);
		double[] smooth = levels(process(SmoothRough.class, input));
		double[] rough = levels(process(SmoothRough.class, input, "Smooth Level=0", "Rough Level=1"));
		assertTrue(smooth[0] > in[0] - 1 && smooth[2] < in[2] - 6);
		assertTrue(rough[0] < in[0] - 40 && rough[2] > smooth[2] + 3);
		double[] quick = levels(process(SmoothRough.class, input, "Ratio=0"));
		assertTrue(quick[2] > smooth[2] + 3);
	}
}
