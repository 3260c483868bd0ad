/*
 * Opens OctaveShifter and BeatFilter without setting any parameter and checks that each behaves as
 * its displayed default, Strength 0.5 and Mode 1.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class ParameterDefaultsTest {

	@Test
	void untouchedPluginsSoundAsTheirDisplayedDefaults() throws Exception {
		// Strength 0.5: the equal-power gains make one click of sqrt(0.5) * (1 + 0.5).
		float[] click = new float[16384];
		click[10000] = 1;
		float[] out = run(open(OctaveShifter.class), new float[][] { click, null }, 100)[0];
		// Gives the same 1.061 as OctaveShifterTest with Strength set to 0.5 explicitly.
		assertEquals(1.061, out[10000], 0.01);
		// Mode 1 keeps only the beats: the steady tone is gone.
		float[] tone = sine(440, RATE);
		float[] beats = run(open(BeatFilter.class), new float[][] { tone, tone }, 300)[0];
		// The 440 Hz line is measured from sample 4410 to the end of the run and must stay below
		// -40 dB.
		assertTrue(db(beats, 440, 4410, RATE) < -40);
	}
}
