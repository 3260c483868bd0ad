/*
 * Runs a chord of 220, 440 and 660 Hz through Metallization at each quality from 1 to 3, once with
 * Amount 0 and once with Amount 1, using the split harness's mono process. Each output must keep
 * the input's RMS level within 1 dB and leave no line near the first eight harmonics of 220 Hz.
 * The two outputs must also differ by more than the output's own level.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.add;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.sine;
import static org.welrano.audioplugins.plugin.tech.SplitHarness.process;

import org.junit.jupiter.api.Test;

class MetallizationTest {

	/** The level stays, but leaves the harmonics of 220 Hz, for other places at each amount. */
	@Test
	void amountsGiveDifferentInharmonicTones() throws Exception {
		float[] input = add(add(sine(220, RATE), sine(440, RATE)), sine(660, RATE));
		for (String quality : new String[] { "1", "2", "3" }) {
			float[] least = process(Metallization.class, input, "Quality=" + quality, "Amount=0");
			float[] most = process(Metallization.class, input, "Quality=" + quality, "Amount=1");
			float[] difference = new float[RATE];
			for (int i = 0; i < RATE; i++) {
				difference[i] = least[i] - most[i];
			}
			for (float[] output : new float[][] { least, most }) {
				double level = rmsDb(output, RATE / 4, RATE);
				assertTrue(Math.abs(level - rmsDb(input, RATE / 4, RATE)) < 1, quality);
				// Both outputs sit near the input level, so a difference louder than the output
				// shows that the two amounts do not give the same tone.
				assertTrue(rmsDb(difference, RATE / 4, RATE) > level, quality);
				for (int harmonic = 1; harmonic <= 8; harmonic++) {
					// Harmonics 1 to 8 cover 220 to 1760 Hz, so the input's own three lines must
					// also fall 30 dB below the output level.
					assertTrue(db(output, 220 * harmonic, RATE / 4, RATE) < level - 30, quality);
				}
			}
		}
	}
}
