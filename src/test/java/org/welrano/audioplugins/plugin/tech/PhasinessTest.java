/*
 * Runs a quarter second of RobotizeTest's gliding voice, followed by a quarter second of silence,
 * through Phasiness at Strength 1 to 4. Each step must lower the normalized correlation between
 * input and output by more than 0.03, and raise the level just after the voice ends by more than 3
 * dB. Standard output is captured during the runs and must not contain the word failed.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PhasinessTest {

	@Test
	void strongerPresetsSmearLongerAndKeepLessOfTheVoice() throws Exception {
		int end = RATE / 4;
		float[] input = RobotizeTest.voice(2 * end);
		for (int i = end; i < 2 * end; i++) {
			input[i] = 0;
		}
		// The starting values let Strength 1 pass the first comparison: its correlation must be
		// below 0.97, and its tail above -297 dB.
		double likeness = 1;
		double tail = -300;
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The capture is restored in finally, so a failed assertion does not leave the console
		// redirected.
		System.setOut(new PrintStream(log));
		try {
			for (int strength = 1; strength <= 4; strength++) {
				Phasiness plugin = open(Phasiness.class);
				set(plugin, "Strength", Integer.toString(strength));
				float[] output = run(plugin, new float[][] { input, input }, 512)[0];
				double product = 0, first = 0, second = 0;
				// Leaves out the first 2048 samples. The three sums give the cosine similarity of
				// input and output over the rest of the voiced part.
				for (int i = 2048; i < end; i++) {
					product += input[i] * output[i];
					first += input[i] * input[i];
					second += output[i] * output[i];
				}
				double nextLikeness = product / Math.sqrt(first * second);
				// The longer the blocks, the longer the voice lasts after its end.
				double nextTail = rmsDb(output, end + 2048, end + 4096);
				assertTrue(nextLikeness < likeness - 0.03, strength + ": " + nextLikeness);
				assertTrue(nextTail > tail + 3, strength + ": " + nextTail + " dB");
				likeness = nextLikeness;
				tail = nextTail;
			}
		} finally {
			System.setOut(console);
		}
		assertFalse(log.toString().contains("failed"), log.toString());
	}
}
