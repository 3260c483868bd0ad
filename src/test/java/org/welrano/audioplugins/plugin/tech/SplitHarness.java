package org.welrano.audioplugins.plugin.tech;

import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.add;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.noise;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.welrano.audioplugins.PitchTechPlugin;

/**
 * One second of a 440 Hz tone (-6 dB), quiet noise and, for some, clicks, measured on its last
 * three quarters as {tone, noise, clicks} [dB]. Noise and clicks are measured on the second
 * difference, which drops the tone by 48 dB: away from the clicks and near them.
 */
class SplitHarness {

	static float[] input(boolean clicks) {
		float[] result = add(sine(440, RATE), noise(0.05, RATE, 1));
		for (int i = 5000; clicks && i < RATE; i += 11025) {
			result[i] += 2f;
		}
		return result;
	}

	/** Runs input as mono, after the settings "Name=text", and returns the output. */
	static float[] process(Class<? extends PitchTechPlugin> type, float[] input, String... settings)
			throws Exception {
		PitchTechPlugin plugin = open(type);
		for (String setting : settings) {
			set(plugin, setting.split("=")[0], setting.split("=")[1]);
		}
		return run(plugin, new float[][] { input, null }, 512)[0];
	}

	static double[] levels(float[] signal) {
		double[] sums = new double[2];
		int[] counts = new int[2];
		for (int i = RATE / 4; i < RATE; i++) {
			double difference = signal[i] - 2 * signal[i - 1] + signal[i - 2];
			int near = (Math.abs(i % 11025 - 5000) < 64 ? 1 : 0);
			sums[near] += difference * difference;
			counts[near]++;
		}
		return new double[] { db(signal, 440, RATE / 4, RATE),
				10 * Math.log10(sums[0] / counts[0] + 1e-24), 10 * Math.log10(sums[1] / counts[1] + 1e-24) };
	}
}
