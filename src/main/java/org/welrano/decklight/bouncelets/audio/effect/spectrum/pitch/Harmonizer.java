/*
 * Mixes up to eight pitch-shifted copies of the spectrum through the phase vocoder. voices()
 * copies all sixteen ratio and level ports into arrays once per block, and level() and target()
 * then read those copies. By default only voice 1 is heard, at ratio 1.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Mixes eight voices, each the spectrum shifted in pitch by its own ratio, at their own levels.
 */
public class Harmonizer extends PhaseLockedVocoder {

	private static final int NB_VOICES = 8;

	public InDouble inRatio1 = ratioPort(1);
	public InDouble inLevel1 = levelPort(1, 1.0);
	public InDouble inRatio2 = ratioPort(2);
	public InDouble inLevel2 = levelPort(2, 0.0);
	public InDouble inRatio3 = ratioPort(3);
	public InDouble inLevel3 = levelPort(3, 0.0);
	public InDouble inRatio4 = ratioPort(4);
	public InDouble inLevel4 = levelPort(4, 0.0);
	public InDouble inRatio5 = ratioPort(5);
	public InDouble inLevel5 = levelPort(5, 0.0);
	public InDouble inRatio6 = ratioPort(6);
	public InDouble inLevel6 = levelPort(6, 0.0);
	public InDouble inRatio7 = ratioPort(7);
	public InDouble inLevel7 = levelPort(7, 0.0);
	public InDouble inRatio8 = ratioPort(8);
	public InDouble inLevel8 = levelPort(8, 0.0);

	/**
	 * Field initializers run in textual order, so these arrays must stay below the port fields or
	 * they would hold nulls; index n is voice n + 1.
	 */
	private final InDouble[] ratioPorts = { inRatio1, inRatio2, inRatio3, inRatio4, inRatio5,
			inRatio6, inRatio7, inRatio8 };
	private final InDouble[] levelPorts = { inLevel1, inLevel2, inLevel3, inLevel4, inLevel5,
			inLevel6, inLevel7, inLevel8 };
	private final double[] ratios = new double[NB_VOICES];
	private final float[] levels = new float[NB_VOICES];

	public Harmonizer() {
		super("audio.effect.spectrum.pitch.harmonizer", "Pitch-shifted voices mixed");
	}

	private static InDouble ratioPort(int voice) {
		InDouble result = new InDouble("ratio " + voice, "Pitch ratio of voice " + voice, 1.0, 0.5,
				2.0);
		// A log-2 scale places 0.5 and 2, an octave down and up, symmetrically around 1.
		result.setScaleType(ScaleType.LOG2);
		return result;
	}

	private static InDouble levelPort(int voice, double level) {
		return new InDouble("level " + voice, "Level of voice " + voice, level, 0.0, 1.0);
	}

	@Override
	protected int voices() {
		for (int voice = 0; voice < NB_VOICES; voice++) {
			ratios[voice] = ratioPorts[voice].read();
			// A voice at level 0 costs little, because the base class skips its factors and moves.
			levels[voice] = levelPorts[voice].read().floatValue();
		}
		return NB_VOICES;
	}

	@Override
	protected float level(int voice) {
		return levels[voice];
	}

	@Override
	protected double target(int voice, double frequency) {
		// Ratio 1.5 moves 440 Hz to 660 Hz, a fifth up.
		return frequency * ratios[voice];
	}
}
