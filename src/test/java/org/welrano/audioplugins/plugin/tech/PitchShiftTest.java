/*
 * Runs PitchShift at six qualities, reusing one plug-in per quality. Ratio 1.5 must move a 440 Hz
 * tone to 660 Hz and Ratio 0.5 to 220 Hz. Ratio 1, after suspend and resume, must pass a tone and
 * a click unchanged over samples 4096 to 8192. For qualities 1 to 3 a shifted three-note chord is
 * scored by dirt, which must fall from one quality to the next. A second test requires quality 1
 * to keep a tone's RMS within 1 dB at Ratio 2.
 */
package org.welrano.audioplugins.plugin.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.add;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.index;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.rmsDb;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;
import static org.welrano.audioplugins.PluginHarness.sine;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PitchShiftTest {

	private static final double[] CHORD = { 440, 554.37, 659.26 };

	/** Power [dB] that the chord, shifted by 1.5, leaves away from its three lines. */
	private static double dirt(float[] output) {
		double sum = 0;
		// Sums power from 500 to 1199 Hz in 7 Hz steps, skipping anything within 25 Hz of the
		// shifted partials at 660, 831.56 and 988.89 Hz.
		for (int f = 500; f < 1200; f += 7) {
			boolean line = false;
			for (double partial : CHORD) {
				line |= Math.abs(f - 1.5 * partial) < 25;
			}
			sum += (line ? 0 : Math.pow(10, db(output, f, 6144, 20480) / 10));
		}
		return 10 * Math.log10(sum);
	}

	private static void assertMoved(float[] output, double to, int quality) {
		// The shifted line must stand 20 dB above whatever is left at 440 Hz, measured over
		// samples 4096 to 8192.
		double left = db(output, 440, 4096, 8192);
		assertTrue(db(output, to, 4096, 8192) > left + 20, quality + ": " + to);
	}

	@Test
	void ratioMovesThePitchAndPresetsKeepAChordCleaner() throws Exception {
		float[] chord = add(sine(CHORD[0], 24576), sine(CHORD[1], 24576));
		chord = add(chord, sine(CHORD[2], 24576));
		float[] tone = sine(440, 10240);
		float[] click = new float[10240];
		click[6000] = 1;
		double[] dirt = new double[3];
		for (int quality = 1; quality <= 6; quality++) {
			PitchShift plugin = open(PitchShift.class);
			// The switch rebuilds the graph and keeps the ratio.
			set(plugin, "Ratio", "1.5");
			set(plugin, "Quality", "" + quality);
			assertEquals("" + quality, plugin.getParameterDisplay(index(plugin, "Quality")));
			if (quality <= 3) { // the presets LegacyFast, LegacyNormal, LegacyHighQuality
				dirt[quality - 1] = dirt(run(plugin, new float[][] { chord, null }, 512)[0]);
			}
			assertMoved(run(plugin, new float[][] { tone, tone }, 512)[0], 660, quality);
			set(plugin, "Ratio", "0.5");
			// The half-octave shift runs in blocks of 300 with only a left input, unlike the other
			// runs.
			assertMoved(run(plugin, new float[][] { tone, null }, 300)[0], 220, quality);
			set(plugin, "Ratio", "1");
			plugin.suspend();
			plugin.resume();
			float[][] output = run(plugin, new float[][] { tone, click }, 512);
			// Both channels must come through: the tone on the left within 1e-3, and the click on
			// the right at sample 6000 with zeros around it.
			for (int i = 4096; i < 8192; i++) { // the click comes out at the reported delay
				assertEquals(tone[i], output[0][i], 1e-3);
				assertEquals(i == 6000 ? 1 : 0, output[1][i], 1e-3, quality + ": " + i);
			}
		}
		// Quality 2 must be more than 1 dB cleaner than quality 1, and quality 3 more than 5 dB
		// cleaner than quality 2.
		assertTrue(dirt[0] > dirt[1] + 1 && dirt[1] > dirt[2] + 5, Arrays.toString(dirt));
	}

	@Test
	void legacyFastKeepsTheLevelOfAToneShiftedAnOctaveUp() throws Exception {
		float[] tone = sine(440, 16384);
		PitchShift plugin = open(PitchShift.class);
		set(plugin, "Quality", "1");
		set(plugin, "Ratio", "2");
		float[] output = run(plugin, new float[][] { tone, null }, 512)[0];
		assertEquals(rmsDb(tone, 8192, 16384), rmsDb(output, 8192, 16384), 1);
	}
}
