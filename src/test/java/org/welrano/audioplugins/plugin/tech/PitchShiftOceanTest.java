/*
 * Tests PitchShiftOcean in two ways. Through the plug-in wrapper, Ratio 1.5 must move a 440 Hz
 * tone to 660 Hz at each quality and frequency resolution. On the engine bouncelet itself, a zero
 * padding of 4 must already widen the spectrum handed to analysis on the first cycle.
 */
package org.welrano.audioplugins.plugin.tech;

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
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.macro.IncarnatedBouncelet;

class PitchShiftOceanTest {

	@Test
	void ratioMovesTheToneInEveryResolutionAndQuality() throws Exception {
		int length = 16384;
		float[] tone = sine(440, length);
		for (int quality = 1; quality <= 2; quality++) {
			for (int resolution = 1; resolution <= 4; resolution++) {
				PitchShiftOcean plugin = open(PitchShiftOcean.class);
				set(plugin, "Ratio", "1.5");
				// string2Parameter must return false for the text high on the Ratio parameter.
				assertFalse(plugin.string2Parameter(index(plugin, "Ratio"), "high"));
				set(plugin, "Quality", "" + quality);
				set(plugin, "Frequency Res.", "" + resolution);
				// Takes the right output, measured over the second half of the run, where the 440
				// Hz line must be more than 60 dB down.
				float[] out = run(plugin, new float[][] { tone, tone }, 256)[1];
				String mode = quality + "/" + resolution;
				assertTrue(db(out, 660, length / 2, length) > -7, mode);
				assertTrue(db(out, 440, length / 2, length) < -60, mode);
			}
		}
	}

	@Test
	void zeroPaddingReachesTheAnalysisFromTheFirstBlock() {
		var ocean = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean();
		SimpleEngine engine = new SimpleEngine(PowerOf2.p512, 1024);
		engine.buildFromSingleBouncelet(new IncarnatedBouncelet(ocean, PowerOf2.p1024));
		// The padding is written before setup and the single cycle, so the first block already
		// uses it.
		ocean.inZeroPadding.write(PowerOf2.p4);
		engine.setup(data -> 512, data -> { }, 2, 512, false);
		engine.cycle();
		// A 1024-sample frame padded four times holds 4096 samples, and a real spectrum of that
		// size has 4096 / 2 + 1 = 2049 bins.
		assertEquals(1024 * 4 / 2 + 1, ((SpectrumData) ocean.getInputPorts()[0].peek()).nbBins);
	}
}
