/*
 * Runs a vibrato voice through Rumple at every Width from 1 to 7 and Strength from 1 to 3,
 * twenty-one settings in all. Each output must differ from the input by more than 15 dB below the
 * input level, and from every earlier output by more than 25 dB below it. At Strength 1 a click is
 * also run, and the energy-weighted centre of its output must lie within 2 samples of the click's
 * index.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import org.junit.jupiter.api.Test;

class RumpleTest {

	private static float[] process(int width, int strength, float[] input) throws Exception {
		Rumple plugin = open(Rumple.class);
		set(plugin, "Width", "" + width);
		set(plugin, "Strength", "" + strength);
		return run(plugin, new float[][] { input, input }, 512)[0];
	}

	/**
	 * RMS level of a - b from sample 4000 on. b must be at least as long as a.
	 */
	private static double differenceDb(float[] a, float[] b) {
		float[] difference = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			difference[i] = a[i] - b[i];
		}
		return rmsDb(difference, 4000, a.length);
	}

	@Test
	void everyWidthAndStrengthCrumplesAVoiceItsOwnWay() throws Exception {
		// 220 Hz with ten harmonics and a 5.5 Hz vibrato
		float[] voice = new float[12000];
		double phase = 0;
		for (int i = 0; i < voice.length; i++) {
			// A 3 percent swing of the 220 Hz fundamental at 5.5 Hz, with harmonic n at amplitude
			// 0.2 / n.
			phase += 2 * Math.PI * 220 * (1 + 0.03 * Math.sin(2 * Math.PI * 5.5 * i / RATE)) / RATE;
			for (int harmonic = 1; harmonic <= 10; harmonic++) {
				voice[i] += (float) (0.2 * Math.sin(harmonic * phase) / harmonic);
			}
		}
		double level = rmsDb(voice, 4000, voice.length);
		float[] click = new float[8192];
		click[5000] = 1;
		float[][] outputs = new float[21][];
		for (int mode = 0; mode < 21; mode++) {
			// Maps mode 0 to 20 onto the grid. For example, mode 7 gives width 7 / 3 + 1 = 3 and
			// strength 7 % 3 + 1 = 2.
			int width = mode / 3 + 1;
			int strength = mode % 3 + 1;
			outputs[mode] = process(width, strength, voice);
			assertTrue(differenceDb(outputs[mode], voice) > level - 15, "mode " + mode);
			for (int other = 0; other < mode; other++) {
				assertTrue(differenceDb(outputs[mode], outputs[other]) > level - 25,
						"modes " + other + " and " + mode);
			}
			if (strength == 1) {
				// Each frame plays backwards around its centre, so at overlap 8 the click
				// spreads evenly around its place when the latency is reported right.
				float[] out = process(width, strength, click);
				double energy = 0, moment = 0;
				for (int i = 0; i < out.length; i++) {
					energy += out[i] * out[i];
					moment += i * out[i] * out[i];
				}
				// moment / energy is the centre of gravity of the squared output, which must fall
				// at 5000 within 2 samples.
				assertEquals(5000, moment / energy, 2, "width " + width);
			}
		}
	}
}
