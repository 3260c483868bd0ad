/*
 * Filters each channel in place through process, with a two-float state per channel that
 * createStates zeroes. The state carries the last input and output of one block into the next.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Removes the DC offset: one-pole high-pass y[n] = x[n] - x[n-1] + r * y[n-1], corner about
 * 10 Hz. State per channel: { x[n-1], y[n-1] }.
 */
public class DCBlock extends AudioStateWaveBouncelet<float[]> {

	private static final double CORNER = 10.0;

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public DCBlock() {
		super("audio.effect.base.dcBlock", "Remove the DC offset of the audio wave", false);
	}

	@Override
	protected float[][] createStates(int nbChans) {
		return new float[nbChans][2];
	}

	@Override
	public void process(float[] state, float[] input, float[] output) {
		// At 44100 Hz, r = 1 - 2π·10/44100 ≈ 0.99858. The value is recomputed each block, so it
		// follows changes of the sample rate.
		float r = (float) (1.0 - 2 * Math.PI * CORNER / AudioConfig.getSampleRate());
		float x1 = state[0];
		float y1 = state[1];
		for (int i = 0; i < input.length; i++) {
			float x = input[i];
			y1 = x - x1 + r * y1;
			x1 = x;
			output[i] = y1;
		}
		// Storing the last input and output here lets the next block continue the recursion
		// without a step at the block edge.
		state[0] = x1;
		state[1] = y1;
	}
}
