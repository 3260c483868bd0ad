package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Ring modulation: multiplies the wave by a sine of inShift Hz, which replaces each frequency f by
 * the pair f - shift and f + shift. The sine starts at phase 0 and runs on across blocks; state
 * per channel: { phase [rad] }.
 */
public class RingModulation extends AudioStateWaveBouncelet<double[]> {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inShift = new InDouble("shift", "Modulation frequency [Hz]", 100.0, 0.0,
			AudioConfig.MAX_FREQUENCY);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public RingModulation() {
		super("audio.effect.wave.pitch.ringModulation", "Multiply the audio wave by a sine", false);
	}

	@Override
	protected double[][] createStates(int nbChans) {
		return new double[nbChans][1];
	}

	@Override
	public void process(double[] phase, float[] input, float[] output) {
		double step = 2 * Math.PI * inShift.peek().doubleValue() / AudioConfig.getSampleRate();
		double angle = phase[0];
		for (int i = 0; i < input.length; i++) {
			output[i] = (float) (input[i] * Math.sin(angle));
			angle += step;
		}
		phase[0] = angle % (2 * Math.PI);
	}
}
