/*
 * Moves every component by a fixed number of hertz as one full-level vocoder voice; voices()
 * caches the shift before target() uses it.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.ports.InDouble;

/**
 * Shifts every frequency of a spectrum by the same number of hertz.
 */
public class FrequencyShift extends PhaseLockedVocoder {

	public InDouble inShift = new InDouble("shift", "Frequency shift [Hz]", 100.0, -1000.0,
			1000.0);

	private double shift;

	public FrequencyShift() {
		super("audio.effect.spectrum.pitch.frequencyShift", "Frequency shift by phase vocoder");
	}

	@Override
	protected int voices() {
		shift = inShift.read();
		return 1;
	}

	@Override
	protected float level(int voice) {
		return 1f;
	}

	@Override
	protected double target(int voice, double frequency) {
		// Adds rather than multiplies, so 440 and 880 Hz with shift 100 become 540 and 980 Hz, no
		// longer an octave apart.
		return frequency + shift;
	}
}
