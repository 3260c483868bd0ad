package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.common.dsp.Biquad;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Heavy distortion: the band between the low and the high cut is boosted and clipped (tanh), then
 * mixed with the part of the clean wave to retain.
 */
public class Sledgehammer extends AudioStateWaveBouncelet<Sledgehammer.State> {

	// in ports

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inLowCut = new InDouble("low cut", "Lowest distorted frequency [Hz]", 100, 20, 5000);
	public InDouble inHighCut = new InDouble("high cut", "Highest distorted frequency [Hz]", 5000, 200, 20000);
	public InDouble inBoost = new InDouble("boost", "Boost before clipping [dB]", 24, 0, 60);
	public InDouble inRetain = new InDouble("retain", "Part of the clean sound kept", 0.2, 0, 1);

	// out ports

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * Biquad coefficients b0, b1, b2, a1, a2 of the high pass (low cut), then of the low pass.
	 */
	private final double[] highPass = new double[5];
	private final double[] lowPass = new double[5];
	private float gain;
	private float retain;

	public Sledgehammer() {
		super("audio.effect.wave.filter.sledgehammer", "Distort a band of frequencies", false);
		inLowCut.setScaleType(ScaleType.LOG2);
		inHighCut.setScaleType(ScaleType.LOG2);
	}

	@Override
	public void cycle() {
		if (inLowCut.isModified() || inHighCut.isModified()) {
			Biquad.design(highPass, inLowCut.read(), true, AudioConfig.getSampleRate());
			Biquad.design(lowPass, inHighCut.read(), false, AudioConfig.getSampleRate());
		}
		gain = (float) AudioMath.dbToLevel(inBoost.read());
		retain = inRetain.read().floatValue();
		super.cycle();
	}

	@Override
	protected State[] createStates(int nbChans) {
		State[] result = new State[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			result[chan] = new State();
		}
		return result;
	}

	@Override
	public void process(State state, float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			float x = input[i];
			double band = Biquad.filter(highPass, state.highPass, x);
			band = Biquad.filter(lowPass, state.lowPass, band);
			float hammered = (float) Math.tanh(gain * band);
			output[i] = retain * x + (1 - retain) * hammered;
		}
	}

	/**
	 * Filter memories of one channel.
	 */
	static class State {
		final double[] highPass = new double[4];
		final double[] lowPass = new double[4];
	}
}
