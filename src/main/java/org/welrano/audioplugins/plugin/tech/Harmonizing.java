/*
 * Builds a processing graph around one Harmonizer bouncelet, choosing the wiring from the quality
 * mode. Modes 0 to 2 wrap the Harmonizer in an IncarnatedBouncelet sized by
 * PowerOf2.p4096.forSampleRate() and pick a vocoder preset for each mode. Higher modes route audio
 * through WaveToSharp, then the Harmonizer, then SharpToWave, with the high-quality preset and an
 * HqxMode chosen per mode. createProcessingGraph must run before registerParameters, because the
 * latter reads the harmonizer field that the former assigns.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Harmonizer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/**
 * Mixes up to eight pitch-shifted voices of the input.
 */
public class Harmonizing extends PitchTechPlugin {

	/**
	 * Number of choices offered by the quality selector, 0 through 5, matching the branches in
	 * createProcessingGraph.
	 */
	private static final int NB_QUALITIES = 6;
	/**
	 * Passed to the superclass as the plugin's maximum latency.
	 */
	private static final int MAX_LATENCY = 8928;

	/**
	 * Current quality mode; createProcessingGraph branches on it and registerParameters reports it
	 * as the selector's value.
	 */
	private int quality;
	/**
	 * Replaced on every graph build and null until the first build.
	 */
	private Harmonizer harmonizer;

	public Harmonizing(long wrapper) {
		super(wrapper, "P#ha", MAX_LATENCY, true);
	}

	@Override
	protected void init() {
		// The default of 1 selects the incarnated path with the LegacyNormal preset.
		quality = 1;
	}

	@Override
	public String getName() {
		return "Harmonizing";
	}

	@Override
	protected boolean setMode(int paramIndex, int mode) {
		// Returns true only when the mode differs from the stored one, so the caller can tell an
		// unchanged selection from a real change.
		if (mode != quality) {
			quality = mode;
			return true;
		}
		return false;
	}

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		// Negative modes would also take this branch but match no preset test, leaving the
		// Harmonizer's own preset untouched.
		if (quality <= 2) {
			harmonizer = new Harmonizer();
			IncarnatedBouncelet incarnation = new IncarnatedBouncelet(harmonizer, PowerOf2.p4096.forSampleRate());
			engine.addBouncelets(incarnation);
			// connect input and output exterior
			engine.setInOut(incarnation.getInAudio(0), incarnation.getOutAudio(0));
			if (quality == 0) {
				harmonizer.inPreset.write(PhaseLockedVocoder.Preset.LegacyFast);
			} else if (quality == 1) {
				harmonizer.inPreset.write(PhaseLockedVocoder.Preset.LegacyNormal);
			} else if (quality == 2) {
				harmonizer.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);
			}

		} else {
			// Modes 3 to 5 land here; a mode above 5 still builds this chain but writes no
			// HqxMode.
			WaveToSharp wave2sharp = new WaveToSharp();
			engine.addBouncelet(wave2sharp);
			harmonizer = new Harmonizer();
			engine.addBouncelet(harmonizer);
			SharpToWave sharp2wave = new SharpToWave();
			engine.addBouncelet(sharp2wave);
			engine.connect(wave2sharp.getOutSpectrum(), harmonizer.inSpectrum);
			engine.connect(harmonizer.outSpectrum, sharp2wave.inSpectrum);
			// connect input and output exterior
			engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);
			// Every converter mode uses the same vocoder preset; only the conversion resolution
			// differs.
			harmonizer.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);

			InputPort<HqxMode> inMode = wave2sharp.getInMode();
			if (quality == 3) {
				inMode.write(HqxMode.DOUBLE_LOW);
			} else if (quality == 4) {
				inMode.write(HqxMode.TRIPLE_LOW);
			} else if (quality == 5) {
				inMode.write(HqxMode.TRIPLE_HIGH);
			}

		}

	}

	@Override
	public void registerParameters() {
		// Voices are added in order, ratio before level, so the parameter list runs ratio1,
		// level1, ratio2 and so on up to voice eight.
		addParameter(harmonizer.inRatio1);
		addParameter(harmonizer.inLevel1);
		addParameter(harmonizer.inRatio2);
		addParameter(harmonizer.inLevel2);
		addParameter(harmonizer.inRatio3);
		addParameter(harmonizer.inLevel3);
		addParameter(harmonizer.inRatio4);
		addParameter(harmonizer.inLevel4);
		addParameter(harmonizer.inRatio5);
		addParameter(harmonizer.inLevel5);
		addParameter(harmonizer.inRatio6);
		addParameter(harmonizer.inLevel6);
		addParameter(harmonizer.inRatio7);
		addParameter(harmonizer.inLevel7);
		addParameter(harmonizer.inRatio8);
		addParameter(harmonizer.inLevel8);
		// The selector starts at the current quality and offers NB_QUALITIES choices.
		addModeParameter("Quality", quality, NB_QUALITIES);

	}

}
