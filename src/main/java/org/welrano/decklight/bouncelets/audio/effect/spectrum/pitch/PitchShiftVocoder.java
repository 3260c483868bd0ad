/*
 * Shifts the pitch by one ratio, from an octave down (0.5) to an octave up (2), as a single
 * full-level phase vocoder voice; voices() caches the ratio each block before target() reads it.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Shifts the pitch of a spectrum by a ratio, keeping its duration.
 */
public class PitchShiftVocoder extends PhaseLockedVocoder {

	public InDouble inRatio = new InDouble("ratio", "Pitch ratio", 1.0, 0.5, 2.0);

	private double ratio;

	public PitchShiftVocoder() {
		super("audio.effect.spectrum.pitch.pitchShiftVocoder", "Pitch shift by phase vocoder");
		inRatio.setScaleType(ScaleType.LOG2);
	}

	@Override
	protected int voices() {
		ratio = inRatio.read();
		return 1;
	}

	@Override
	protected float level(int voice) {
		return 1f;
	}

	@Override
	protected double target(int voice, double frequency) {
		// Ratio 1.5 moves a 440 Hz component to 660 Hz.
		return frequency * ratio;
	}
}
