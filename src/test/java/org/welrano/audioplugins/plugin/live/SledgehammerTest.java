/*
 * Measures how strongly Sledgehammer distorts a sine, by the level of its third harmonic, under
 * several Boost, Low Cut and High Cut settings. It also checks that Retain at 1 passes mono input
 * unchanged. A shared helper builds a fresh instance for each measurement.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import org.junit.jupiter.api.Test;

class SledgehammerTest {

	private static final int LENGTH = 16384;

	/**
	 * Level of the third harmonic of the sine, relative to the input [dB], after the settings.
	 */
	private static double third(double frequency, String... settings) throws Exception {
		// Settings come as name, value pairs; an odd count would read past the end of the array.
		Sledgehammer plugin = open(Sledgehammer.class);
		for (int i = 0; i < settings.length; i += 2) {
			set(plugin, settings[i], settings[i + 1]);
		}
		float[] input = sine(frequency, LENGTH);
		float[][] output = run(plugin, new float[][] { input, input }, 441);
		// Both channels get the same sine and must come out identical.
		assertArrayEquals(output[0], output[1]);
		// The harmonic is read from the last 8192 samples at three times the input frequency, e.g.
		// 600 Hz for a 200 Hz sine.
		return db(output[0], 3 * frequency, LENGTH - 8192, LENGTH) + 6;
	}

	@Test
	void boostDistortsTheBandBetweenTheCuts() throws Exception {
		// With Boost 30, a 200 Hz sine's third harmonic rises above -5 dB, but Low Cut at 2000
		// keeps it under -40 dB. A 2000 Hz sine with High Cut at 500 stays under -15 dB.
		assertTrue(third(200, "Boost", "0") < -30);
		assertTrue(third(200, "Boost", "30") > -5);
		assertTrue(third(200, "Boost", "30", "Low Cut", "2000") < -40);
		assertTrue(third(2000, "Boost", "30") > -5);
		assertTrue(third(2000, "Boost", "30", "High Cut", "500") < -15);
	}

	@Test
	void retainKeepsTheCleanMonoSoundAndTextIsChecked() throws Exception {
		Sledgehammer plugin = open(Sledgehammer.class);
		set(plugin, "Retain", "1");
		float[] input = sine(200, LENGTH);
		// Retain 1 must keep the output equal to the input within 1e-6.
		assertArrayEquals(input, run(plugin, new float[][] { input, null }, 1000)[0], 1e-6f);
		int index = index(plugin, "Boost");
		float before = plugin.getParameter(index);
		assertFalse(plugin.string2Parameter(index, "max"));
		assertEquals(before, plugin.getParameter(index));
	}
}
