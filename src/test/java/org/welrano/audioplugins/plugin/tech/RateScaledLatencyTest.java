/*
 * Checks that at 96 kHz a click through StableUnstable, and through OctaveShifter at both extreme
 * strengths, peaks exactly at its input index, so the delay reported at that rate matches the real
 * one.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import org.junit.jupiter.api.Test;
import org.welrano.audioplugins.PitchTechPlugin;

class RateScaledLatencyTest {

	/** A click through the plug-in at 96 kHz, after the settings, comes out at the reported delay. */
	private static void assertClickAtReportedDelay(Class<? extends PitchTechPlugin> type,
			String... settings) throws Exception {
		PitchTechPlugin plugin = open(type);
		// The rate is changed before the settings are applied and before the run.
		plugin.setSampleRate(96000);
		for (String setting : settings) {
			set(plugin, setting.split("=")[0], setting.split("=")[1]);
		}
		float[] click = new float[32768];
		click[20000] = 1;
		float[] out = run(plugin, new float[][] { click, null }, 256)[0];
		// Finds the index of the largest absolute sample. On a tie the earlier index is kept.
		int loudest = 0;
		for (int i = 0; i < out.length; i++) {
			loudest = Math.abs(out[i]) > Math.abs(out[loudest]) ? i : loudest;
		}
		plugin.setSampleRate(RATE);
		// The settings are joined into the failure message to name the case.
		assertEquals(20000, loudest, type.getSimpleName() + " " + String.join(" ", settings));
	}

	@Test
	void clickComesOutAtTheReportedDelayAt96kHz() throws Exception {
		assertClickAtReportedDelay(StableUnstable.class, "Unstable Level=1");
		assertClickAtReportedDelay(OctaveShifter.class, "Strength=0");
		assertClickAtReportedDelay(OctaveShifter.class, "Strength=1");
	}
}
