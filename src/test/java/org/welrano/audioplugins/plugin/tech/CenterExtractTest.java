/*
 * Checks, in each Quality, that the Center and Sides levels of CenterExtract pick out a tone
 * common to both channels from one present only in the left. It also checks that changing Quality
 * keeps the reported delay and that a click comes out at its input position. One instance is
 * reused for the successive runs within a quality.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.add;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class CenterExtractTest {

	private static final int LENGTH = 12288;

	/** Level of 440 Hz (centre) above 660 Hz (left side) in the left output [dB]. */
	private static double centreOverSide(CenterExtract plugin) {
		// The left input carries 440 Hz plus 660 Hz and the right carries 440 Hz alone, so 440 Hz
		// is the centre and 660 Hz a side. The first 4096 samples are skipped.
		float[] centre = sine(440, LENGTH);
		float[] left = run(plugin, new float[][] { add(centre, sine(660, LENGTH)), centre }, 512)[0];
		return db(left, 440, 4096, LENGTH) - db(left, 660, 4096, LENGTH);
	}

	@Test
	void levelsSplitCentreFromSidesInEveryQuality() throws Exception {
		float[] click = new float[LENGTH];
		click[8000] = 1;
		for (int quality = 1; quality <= 3; quality++) {
			CenterExtract plugin = open(CenterExtract.class);
			set(plugin, "Center Level", "1");
			set(plugin, "Sides Level", "0");
			// The switch rebuilds the graph, keeps the levels and the reported delay.
			set(plugin, "Quality", Integer.toString(quality));
			assertEquals(Integer.toString(quality), plugin.getParameterDisplay(index(plugin, "Quality")));
			// The reported initial delay must be 8928 + 512 samples for every quality.
			assertEquals(8928 + 512, plugin.getInitialDelay());
			// With Center 1 and Sides 0 the centre must lead by over 15 dB; swapping the levels
			// must make it trail by over 15 dB.
			assertTrue(centreOverSide(plugin) > 15, "quality " + quality);
			set(plugin, "Center Level", "0");
			set(plugin, "Sides Level", "1");
			assertTrue(centreOverSide(plugin) < -15, "quality " + quality);
			set(plugin, "Center Level", "1");
			float[] left = run(plugin, new float[][] { click, click }, 441)[0];
			// The strict comparison keeps the first index on ties. The click at sample 8000 must
			// come back within 3 samples, so the output is aligned with the input.
			int peak = 0;
			for (int i = 0; i < LENGTH; i++) {
				peak = (Math.abs(left[i]) > Math.abs(left[peak]) ? i : peak);
			}
			assertEquals(8000, peak, 3, "quality " + quality);
		}
	}
}
