/*
 * Runs a mono 1 kHz tone through FrequencyShift at each Quality with Shift 100. Over samples 4096
 * to 8192, the line at 1100 Hz must be above -8 dB and at least 20 dB over the remaining 1 kHz
 * line.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class FrequencyShiftTest {

	@Test
	void shiftMovesEveryFrequencyByTheSameHertz() throws Exception {
		float[] tone = sine(1000, 10240);
		for (int quality = 1; quality <= 3; quality++) {
			FrequencyShift plugin = open(FrequencyShift.class);
			set(plugin, "Quality", Integer.toString(quality));
			set(plugin, "Shift", "100");
			float[] output = run(plugin, new float[][] { tone, null }, 512)[0];
			double moved = db(output, 1100, 4096, 8192);
			double left = db(output, 1000, 4096, 8192);
			assertTrue(moved > -8 && moved > left + 20, quality + ": " + moved + " / " + left);
		}
	}
}
