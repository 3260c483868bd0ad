/*
 * Checks the Zombify plug-in through the harness. For each Reincarnation Count from 1 to 3, it
 * renders the same voice at degree 1 and at degree 2 and compares their RMS levels in dB. It then
 * checks that text the degree cannot parse is rejected, leaving a fresh instance still showing
 * 1.70000.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import org.junit.jupiter.api.Test;

class ZombifyTest {

	@Test
	void degreeChangesTheVoiceAndBoostRaisesTheLevel() throws Exception {
		float[] input = RobotizeTest.voice(RATE / 2);
		double level = rmsDb(input, 2048, RATE / 2);
		// Expected boost for each mode, indexed by mode - 1: about 6 dB for modes 1 and 2, and
		// none for mode 3.
		boolean[] boosts = { true, true, false };
		for (int mode = 1; mode <= 3; mode++) {
			Zombify plugin = open(Zombify.class);
			set(plugin, "Reincarnation Count", Integer.toString(mode));
			set(plugin, "Degree Of Putrefaction", "1");
			float[] clean = run(plugin, new float[][] { input, input }, 512)[0];
			set(plugin, "Degree Of Putrefaction", "2");
			float[] rotten = run(plugin, new float[][] { input, input }, 512)[0];
			// Degree 1 keeps the voice, so only the boost changes its level: +6 dB.
			double gain = rmsDb(clean, 2048, RATE / 2) - level;
			assertEquals(boosts[mode - 1] ? 6 : 0, gain, 0.5, "mode " + mode);
			float[] difference = new float[clean.length];
			for (int i = 0; i < clean.length; i++) {
				difference[i] = rotten[i] - clean[i];
			}
			// This is the level of the difference relative to the clean output. Above -3 dB means
			// degree 2 changes the signal by at least about half the clean power.
			double change = rmsDb(difference, 2048, RATE / 2) - rmsDb(clean, 2048, RATE / 2);
			assertTrue(change > -3, "mode " + mode + ": " + change + " dB");
		}
		Zombify plugin = open(Zombify.class);
		int degree = index(plugin, "Degree Of Putrefaction");
		assertFalse(plugin.string2Parameter(degree, "rotten"));
		assertEquals("1.70000", plugin.getParameterDisplay(degree));
	}
}
