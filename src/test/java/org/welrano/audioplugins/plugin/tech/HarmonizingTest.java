/*
 * Checks, in all six Quality settings, that Harmonizing with two voices at ratios 1.25 and 1.5
 * turns a 440 Hz tone into lines at 550 and 660 Hz. With every voice level at 0 the output must be
 * silent, so no dry signal passes.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class HarmonizingTest {

	@Test
	void twoVoicesGiveTheirLinesAndNoLevelGivesSilence() throws Exception {
		float[] tone = sine(440, 10240);
		for (int quality = 1; quality <= 6; quality++) {
			Harmonizing plugin = open(Harmonizing.class);
			set(plugin, "Quality", Integer.toString(quality));
			set(plugin, "Ratio 1", "1.25");
			set(plugin, "Ratio 2", "1.5");
			// Voices 1 and 2 get level 1; voices 3 to 8 get level 0.
			for (int voice = 1; voice <= 8; voice++) {
				set(plugin, "Level " + voice, voice <= 2 ? "1" : "0");
			}
			float[] output = run(plugin, new float[][] { tone, tone }, 512)[0];
			double left = db(output, 440, 4096, 8192);
			for (double line : new double[] { 550, 660 }) {
				double level = db(output, line, 4096, 8192);
				// Each line must read above -10 dB and 20 dB over what remains at 440 Hz.
				assertTrue(level > -10 && level > left + 20, quality + ": " + line + " Hz");
			}
			set(plugin, "Level 1", "0");
			set(plugin, "Level 2", "0");
			output = run(plugin, new float[][] { tone, tone }, 512)[0];
			// The same instance, rerun with both levels at 0, must stay under -100 dB over all
			// 10240 samples.
			assertTrue(rmsDb(output, 0, 10240) < -100, "quality " + quality);
		}
	}
}
