/*
 * Exercises Miserablize at three Strength settings. At 1, a 440 Hz tone should come out mostly a
 * semitone lower and decay within the one-second tail the plugin reports. At the default, the wet
 * path adds to the dry. At 0, mono input passes bit for bit. It also checks that text which is not
 * a number leaves Strength as it was.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MiserablizeTest {

	private static final int TONE = 16384;

	@Test
	void strengthOneSinksTheToneAndFadesWithinTheTail() throws Exception {
		Miserablize plugin = open(Miserablize.class);
		// The tail is read before any parameter is set and must equal RATE.
		assertEquals(RATE, plugin.getGetTailSize());
		set(plugin, "Strength", "1");
		// The tone is followed by RATE + RATE / 10 samples of silence, so the echo and the end of
		// the tail fall inside the output.
		float[] input = new float[TONE + RATE + RATE / 10];
		System.arraycopy(sine(440, TONE), 0, input, 0, TONE);
		float[] output = run(plugin, new float[][] { input, input }, 441)[1];
		// 415.3 Hz is 440 Hz times 2^(-1/12), one equal-tempered semitone down.
		double sunk = db(output, 415.3, TONE - 8192, TONE);
		assertTrue(sunk > db(output, 440, TONE - 8192, TONE) + 20, sunk + " dB a semitone down");
		double wet = rmsDb(output, TONE - 8192, TONE);
		// The echo window lies RATE / 10 to RATE / 5 after the tone stops and must stay within 20
		// dB of the wet level. The samples after a full second must be 40 dB under it.
		double echo = rmsDb(output, TONE + RATE / 10, TONE + RATE / 5);
		double end = rmsDb(output, TONE + RATE, input.length);
		assertTrue(echo > wet - 20 && end < wet - 40, wet + " / " + echo + " / " + end + " dB");
	}

	@Test
	void defaultStrengthAddsTheWetPathToTheDry() throws Exception {
		// A steady level passes both paths unchanged: at sqrt(0.5) each they add up.
		float[] level = new float[TONE];
		Arrays.fill(level, 0.4f);
		float[] output = run(open(Miserablize.class), new float[][] { level, null }, 441)[0];
		// 0.4 * sqrt(2) is about 0.566; the last sample stands for the steady state.
		assertEquals(0.4 * Math.sqrt(2), output[TONE - 1], 0.01);
	}

	@Test
	void strengthZeroIsDryMonoAndTextIsChecked() throws Exception {
		Miserablize plugin = open(Miserablize.class);
		set(plugin, "Strength", "0");
		float[] input = sine(440, TONE);
		// No tolerance is given, so Strength 0 must not alter a single sample.
		assertArrayEquals(input, run(plugin, new float[][] { input, null }, 1000)[0]);
		int index = index(plugin, "Strength");
		float before = plugin.getParameter(index);
		assertFalse(plugin.string2Parameter(index, "much"));
		assertEquals(before, plugin.getParameter(index));
	}
}
