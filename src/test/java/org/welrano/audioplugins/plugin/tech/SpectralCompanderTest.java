package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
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
			assertTrue(expanded[0] - expanded[1] > in[0] - in[1] + 20, quality);
			assertTrue(compressed[0] - compressed[1] < in[0] - in[1] - 10, quality);
		}
	}
}
