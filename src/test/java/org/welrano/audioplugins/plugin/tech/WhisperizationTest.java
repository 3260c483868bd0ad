/*
 * Runs a vowel from 0.15 to 0.6 s through Whisperization at qualities 1 to 3 and Strengths 0 and
 * 1. Each output must start silent and keep the vowel's level within 3 dB. It must fill the gap
 * between harmonics, with 1 and 1.1 kHz within 10 dB, and stay 20 dB lower at 3 kHz than at the
 * formant. Only Strength 1 may leave a tail above -50 dB after the vowel. level is also used by
 * ThunderizationTest.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import org.junit.jupiter.api.Test;

class WhisperizationTest {

	/** Mean level [dB] of one frequency over half overlapped windows of 4096 samples. */
	static double level(float[] signal, double frequency, int from, int to) {
		double sum = 0;
		int count = 0;
		// Windows of 4096 samples stepping by 2048 while they fit; 8820..26460 gives (26460 - 8820
		// - 4096) / 2048 + 1 = 7 windows. With fewer than 4096 samples between from and to, count
		// stays 0.
		for (int start = from; start + 4096 <= to; start += 2048, count++) {
			// Powers are averaged, not dB values, so one loud window weighs more than one quiet
			// window.
			sum += Math.pow(10, db(signal, frequency, start, start + 4096) / 10);
		}
		return 10 * Math.log10(sum / count);
	}

	/** 200 Hz harmonics under a formant at 1 kHz, in samples from..to. */
	static float[] vowel(int from, int to, int length) {
		float[] result = new float[length];
		for (int k = 1; k < 20; k++) {
			// A Gaussian weight centred on harmonic 5 at 1 kHz. k = 5 gives 0.3, and k = 4 or 6
			// gives 0.3 * e^-0.25 = 0.234.
			double amplitude = 0.3 * Math.exp(-Math.pow((k * 200 - 1000) / 400.0, 2));
			for (int i = from; i < to; i++) {
				result[i] += (float) (amplitude * Math.sin(2 * Math.PI * k * 200 * i / RATE));
			}
		}
		return result;
	}

	@Test
	void harmonicsBecomeNoiseUnderTheirEnvelopeAndStrengthSlowsIt() throws Exception {
		// Silence, 0.15 to 0.6 s of vowel, silence up to 0.8 s.
		float[] input = vowel(6615, 26460, RATE * 4 / 5);
		for (int quality = 1; quality <= 3; quality++) {
			double[] tail = new double[2];
			for (int strength = 0; strength <= 1; strength++) {
				Whisperization plugin = open(Whisperization.class);
				set(plugin, "Quality", Integer.toString(quality));
				set(plugin, "Strength", Integer.toString(strength));
				// Quality 2 gets a null right channel, while the other qualities get the vowel on
				// both channels.
				float[] output = run(plugin, new float[][] { input, quality == 2 ? null : input }, 441)[0];
				String label = "quality " + quality + ", strength " + strength;
				assertTrue(rmsDb(output, 0, 2205) < -100, label);
				assertTrue(Math.abs(rmsDb(output, 8820, 26460) - rmsDb(input, 8820, 26460)) < 3, label);
				// The input's 1 kHz line stands 68 dB above 1.1 kHz.
				double formant = level(output, 1000, 8820, 26460);
				assertTrue(Math.abs(formant - level(output, 1100, 8820, 26460)) < 10, label);
				assertTrue(formant - level(output, 3000, 8820, 26460) > 20, label);
				// Samples 30870 to 35280, at 0.8 s with RATE * 4 / 5 samples, follow the vowel's
				// end at 26460.
				tail[strength] = rmsDb(output, 30870, input.length);
			}
			// 0.1 to 0.2 s after the tone.
			assertTrue(tail[0] < -100 && tail[1] > -50, "quality " + quality + ": " + tail[1]);
		}
	}
}
