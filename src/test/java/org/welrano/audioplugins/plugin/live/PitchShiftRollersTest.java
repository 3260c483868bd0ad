/*
 * Checks that PitchShiftRollers moves a tone by the Ratio setting for several Quality and Min Band
 * Width pairs, and also a low tone with its octave harmonic. It also checks that the Quality text
 * entry accepts whole numbers only. Each case opens a fresh instance, and levels are read from the
 * later part of the output to skip the start.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.add;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class PitchShiftRollersTest {

	private static final int LENGTH = 16384;

	@Test
	void ratioMovesTheToneWhateverQualityAndBandWidth() throws Exception {
		float[] input = sine(440, LENGTH);
		// Holds the previous setting's output. It is null on the first pass, which also selects
		// stereo input; later passes run mono.
		float[] previous = null;
		for (String[] setting : new String[][] { { "2", "20" }, { "4", "50" }, { "3", "5" } }) {
			PitchShiftRollers plugin = open(PitchShiftRollers.class);
			set(plugin, "Ratio", "1.5");
			set(plugin, "Quality", setting[0]);
			set(plugin, "Min Band Width", setting[1]);
			float[] output = run(plugin, new float[][] { input, previous == null ? input : null }, 441)[0];
			double moved = db(output, 660, LENGTH - 8192, LENGTH);
			double left = db(output, 440, LENGTH - 8192, LENGTH);
			// 440 Hz times 1.5 is 660 Hz. The shifted line must read above -8 dB and the original
			// below -40 dB.
			assertTrue(moved > -8 && left < -40, setting[0] + "/" + setting[1] + ": " + moved + " / " + left + " dB");
			if (previous != null) {
				// Different Quality and Min Band Width values must change the result, shown by the
				// last sample differing from the previous setting's.
				assertNotEquals(previous[LENGTH - 1], output[LENGTH - 1]);
			}
			previous = output;
		}
	}

	@Test
	void lowHarmonicToneMovesByTheRatio() throws Exception {
		PitchShiftRollers plugin = open(PitchShiftRollers.class);
		set(plugin, "Ratio", "0.75");
		// A 55 Hz tone with its 110 Hz harmonic runs over 4 * LENGTH samples, and only the second
		// half is measured.
		float[] input = add(sine(55, 4 * LENGTH), sine(110, 4 * LENGTH));
		float[] output = run(plugin, new float[][] { input, null }, 441)[0];
		// 55 * 0.75 = 41.25 Hz and 110 * 0.75 = 82.5 Hz; both must read above -8 dB.
		double fundamental = db(output, 41.25, 2 * LENGTH, 4 * LENGTH);
		double second = db(output, 82.5, 2 * LENGTH, 4 * LENGTH);
		assertTrue(fundamental > -8 && second > -8, fundamental + " / " + second + " dB");
	}

	@Test
	void textEntryRejectsFractionalQuality() throws Exception {
		PitchShiftRollers plugin = open(PitchShiftRollers.class);
		int index = index(plugin, "Quality");
		set(plugin, "Quality", "3");
		// Refused text leaves the display at the last whole value.
		assertFalse(plugin.string2Parameter(index, "2.5"));
		assertEquals("3", plugin.getParameterDisplay(index));
	}
}
