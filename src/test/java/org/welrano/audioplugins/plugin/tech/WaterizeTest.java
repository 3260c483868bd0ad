/*
 * Checks Waterize on the harness tone plus noise at qualities 1 to 3, with cuts at -20 and -80.
 * The extrema keep the tone and lose 20 dB of noise, and the middle keeps the noise and loses 40
 * dB of tone. Raising the soft cut to -30 at default quality then also takes the noise out of the
 * middle.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.input;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.levels;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class WaterizeTest {

	/** The tone's bins are 50 dB over the noise's: above the loud cut, the noise between the cuts. */
	@Test
	void cutsSplitTheBinsByLoudness() throws Exception {
		float[] input = input(false);
		double[] in = levels(input);
		for (String quality : new String[] { "1", "2", "3" }) {
			double[] extrema = levels(process(Waterize.class, input, "Quality=" + quality,
					"Loud Cut=-20", "Soft Cut=-80"));
			double[] middle = levels(process(Waterize.class, input, "Quality=" + quality,
					"Loud Cut=-20", "Soft Cut=-80", "Extrema Level=0", "Middle Level=1"));
			assertTrue(extrema[0] > in[0] - 1 && extrema[1] < in[1] - 20, quality);
			assertTrue(middle[0] < in[0] - 40 && middle[1] > in[1] - 1, quality);
		}
		double[] soft = levels(process(Waterize.class, input, "Soft Cut=-30", "Extrema Level=0",
				"Middle Level=1"));
		// With the soft cut at -30, the noise falls outside the middle band and must drop by 40
		// dB.
		assertTrue(soft[1] < in[1] - 40);
	}
}
