/*
 * Runs a gliding six-harmonic voice through Robotize in each mode from 1 to 5. Early and late in
 * each output, the signal must nearly repeat after the period listed for that mode. The voice
 * generator is also used by PhasinessTest, and standard output is captured and must not contain
 * failed.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RobotizeTest {

	/**
	 * Six harmonics gliding from 200 to 300 Hz.
	 */
	static float[] voice(int length) {
		float[] result = new float[length];
		double phase = 0;
		for (int i = 0; i < length; i++) {
			// The instantaneous frequency rises linearly from 200 Hz toward 300 Hz across the
			// length and is accumulated into the phase. Harmonic h gets amplitude 0.3 / h.
			phase += 2 * Math.PI * (200 + 100.0 * i / length) / RATE;
			for (int h = 1; h <= 6; h++) {
				result[i] += (float) (0.3 * Math.sin(h * phase) / h);
			}
		}
		return result;
	}

	/**
	 * Normalized correlation of 8192 samples starting at from with the same samples lag later,
	 * where 1 is a perfect repeat. The array must hold at least from + 8192 + lag samples.
	 */
	private static double periodicity(float[] signal, int from, int lag) {
		double product = 0, first = 0, second = 0;
		for (int i = from; i < from + 8192; i++) {
			product += signal[i] * signal[i + lag];
			first += signal[i] * signal[i];
			second += signal[i + lag] * signal[i + lag];
		}
		return product / Math.sqrt(first * second);
	}

	@Test
	void everyModeGivesASteadyPitchWithinItsLatency() throws Exception {
		// Expected lags in samples for modes 1 to 5, in order.
		int[] periods = { 256, 512, 256, 512, 1024 };
		float[] input = voice(RATE);
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try {
			for (int mode = 1; mode <= 5; mode++) {
				Robotize plugin = open(Robotize.class);
				set(plugin, "Mode", Integer.toString(mode));
				assertEquals(Integer.toString(mode), plugin.getParameterDisplay(0));
				float[] output = run(plugin, new float[][] { input, input }, 300)[0];
				int period = periods[mode - 1];
				// The late window's end at RATE - 8192 - 1024 - 4096 + 8192 + 1024 still leaves
				// 4096 samples before RATE, even for the 1024 lag.
				for (int from : new int[] { 4096, RATE - 8192 - 1024 - 4096 }) {
					double value = periodicity(output, from, period);
					assertTrue(value > 0.95, "mode " + mode + " at " + from + ": " + value);
				}
			}
		} finally {
			System.setOut(console);
		}
		assertFalse(log.toString().contains("failed"), log.toString());
	}
}
