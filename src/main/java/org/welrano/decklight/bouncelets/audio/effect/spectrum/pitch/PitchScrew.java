package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Shifts the pitch of a spectrum by a ratio and screws each shifted component onto the nearest
 * step of a scale of equal steps (in semitones, from 440 Hz), then mixes it with the dry input.
 * Step 0 leaves the shifted pitches free.
 */
public class PitchScrew extends PhaseLockedVocoder {

	private static final double A4 = 440.0;

	public InDouble inRatio = new InDouble("ratio", "Pitch ratio", 1.0, 0.5, 2.0);
	public InDouble inStep = new InDouble("step", "Pitch step [semitones]", 1.0, 0.0, 12.0);
	public InDouble inDryLevel = new InDouble("dry", "Dry level", Math.sqrt(0.5), 0.0, 1.0);
	public InDouble inWetLevel = new InDouble("wet", "Wet level", Math.sqrt(0.5), 0.0, 1.0);

	private double ratio;
	private double step;
	private float dryLevel;
	private float wetLevel;

	public PitchScrew() {
		super("audio.effect.spectrum.pitch.pitchScrew", "Pitch shift onto steps, mixed with dry");
		inRatio.setScaleType(ScaleType.LOG2);
	}

	/**
	 * Voice 0 is the dry input, voice 1 the shifted one.
	 */
	@Override
	protected int voices() {
		ratio = inRatio.read();
		step = inStep.read();
		dryLevel = inDryLevel.read().floatValue();
		wetLevel = inWetLevel.read().floatValue();
		return 2;
	}

	@Override
	protected float level(int voice) {
		return (voice == 0 ? dryLevel : wetLevel);
	}

	@Override
	protected double target(int voice, double frequency) {
		if (voice == 0) {
			return frequency;
		}
		double shifted = frequency * ratio;
		if (step <= 0 || shifted <= 0) {
			return shifted;
		}
		double steps = Math.round(12 * Math.log(shifted / A4) / Math.log(2) / step);
		return A4 * Math.pow(2, steps * step / 12);
	}
}
