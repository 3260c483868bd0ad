/*
 * Separates the input into melody and background with a PeakPeek bouncelet. Mode 0 incarnates
 * PeakPeek sized by PowerOf2.p8192.forSampleRate(); other modes place it between one WaveToSharp
 * and two SharpToWave converters set to a large-window HqxMode. Each part then goes through its
 * own Volume, and a Mixer sums them without normalization. registerParameters reads the peakPeek
 * and volume fields, so it depends on a graph having been built first.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.PeakPeek;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/**
 * Separates the melody from the accompaniment.
 *
 */
public class MelodyExtract extends PitchTechPlugin {
	/**
	 * Modes 0 to 2; every nonzero mode other than 1, including out-of-range ones, gets
	 * TRIPLE_HIGH_LARGE.
	 */
	private static final int NB_QUALITIES = 3;
	/**
	 * Passed to the superclass as the plugin's maximum latency.
	 */
	private static final int MAX_LATENCY = 16864;

	private int quality; // The mode.

	/**
	 * Created on each graph build, before the mode branch, so both paths share the instance whose
	 * amount port is registered.
	 */
	private PeakPeek peakPeek;

	// volume slider
	private Volume melodyVolume;
	private Volume backgroundVolume;

	public MelodyExtract(long wrapper) {
		super(wrapper, "P#me", MAX_LATENCY, true);
	}

	@Override
	public String getName() {
		return "Melody Extractor";
	}

	@Override
	protected void init() {
		quality = 0;
	}

	@Override
	protected boolean setMode(int paramIndex, int mode) {
		if (mode != quality) {
			quality = mode;
			return true;
		}
		return false;
	}

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {

		InAudio input;
		OutAudio outBackground;
		OutAudio outMelody;

		peakPeek = new PeakPeek();
		melodyVolume = new Volume("Foreground Level", 0); // only melody
		backgroundVolume = new Volume("Background Level", 1); // all audio

		if (quality == 0) {
			// prepare for fast spectral processor
			IncarnatedBouncelet incarnation = new IncarnatedBouncelet(peakPeek, PowerOf2.p8192.forSampleRate());
			engine.addBouncelet(incarnation);
			input = incarnation.getInAudio(0);
			// On the incarnated path, output 0 carries the background and output 1 the melody,
			// matching the outNoise and outMelody wiring of the converter path.
			outBackground = incarnation.getOutAudio(0);
			outMelody = incarnation.getOutAudio(1);
		} else {
			engine.addBouncelet(peakPeek);
			WaveToSharp wave2sharp = new WaveToSharp();
			engine.addBouncelet(wave2sharp);
			SharpToWave sharp2waveB = new SharpToWave();
			SharpToWave sharp2waveM = new SharpToWave();

			engine.addBouncelets(sharp2waveB, sharp2waveM);
			// On this path PeakPeek's inAudio port receives the spectrum produced by WaveToSharp.
			engine.connect(wave2sharp.getOutSpectrum(), peakPeek.inAudio);
			engine.connect(peakPeek.outMelody, sharp2waveM.inSpectrum);
			engine.connect(peakPeek.outNoise, sharp2waveB.inSpectrum);

			input = wave2sharp.getInAudio();
			outBackground = sharp2waveB.outAudio;
			outMelody = sharp2waveM.outAudio;
			InputPort<HqxMode> inMode = wave2sharp.getInMode();
			// Both converter modes use a large window; they differ only in resolution.
			if (quality == 1) {
				inMode.write(HqxMode.DOUBLE_LOW_LARGE); // large window
			} else {
				inMode.write(HqxMode.TRIPLE_HIGH_LARGE); // large window
			}
		}

		// create mixer

		Mixer mixer = new Mixer();
		// The volumes and mixer are added after the branch, so both modes share the same mixing
		// stage.
		engine.addBouncelets(melodyVolume, backgroundVolume, mixer);

		// connect volume fader and mixer downstream
		engine.connect(outBackground, backgroundVolume.inAudio);
		engine.connect(outMelody, melodyVolume.inAudio);
		// Background goes to mixer input 0 and melody to input 1.
		engine.connect(backgroundVolume.outAudio, mixer.inAudio0);
		engine.connect(melodyVolume.outAudio, mixer.inAudio1);
		// mix without normalization
		mixer.inNormalized.write(false);

		// connect input and output exterior

		engine.setInOut(input, mixer.outAudio);
	}

	@Override
	protected void registerParameters() {
		// Parameters appear as melody level, background level, separation amount, then quality.
		super.addParameter(melodyVolume.inVolume);
		super.addParameter(backgroundVolume.inVolume);
		super.addParameter(peakPeek.inAmount);
		super.addModeParameter("Quality", quality, NB_QUALITIES);

	}

}
