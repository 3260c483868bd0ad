package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Mixes the wave with a copy whose short delay is swept by a sine LFO, so that comb notches sweep
 * up and down the spectrum. Each channel's sweep lags the previous one by the skew.
 */
public class Flanger extends AudioStateWaveBouncelet<Flanger.State> {

	/**
	 * Shortest delay of the sweep [s]; the depth is added on top.
	 */
	private static final double MIN_DELAY = 0.0005;

	// in ports

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inRate = new InDouble("rate", "LFO rate [Hz]", 0.5, 0.05, 10);
	public InDouble inDepth = new InDouble("depth", "Sweep depth [ms]", 3, 0, 10);
	public InDouble inSkew = new InDouble("skew", "Sweep offset between the channels [periods]", 0.25, 0, 0.5);
	public InDouble inStrength = new InDouble("strength", "Flanging strength", 0.8, 0, 1);

	// out ports

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	// settings of this cycle

	private double phaseStep;
	private double minDelay;
	private double depth;
	private double skew;
	private float dryGain;
	private float wetGain;

	public Flanger() {
		super("audio.effect.wave.time.flanger", "Flanger: sweeping comb filter", false);
		inRate.setScaleType(ScaleType.LOG2);
	}

	@Override
	public void cycle() {
		double sampleRate = AudioConfig.getSampleRate();
		phaseStep = inRate.read() / sampleRate;
		minDelay = MIN_DELAY * sampleRate;
		depth = inDepth.read() * 0.001 * sampleRate;
		skew = inSkew.read();
		// Strength 1 mixes dry and delayed equally: the notches go down to silence.
		double strength = inStrength.read();
		dryGain = (float) (1 - strength / 2);
		wetGain = (float) (strength / 2);
		super.cycle();
	}

	@Override
	protected State[] createStates(int nbChans) {
		// Room for the longest delay at this rate, rounded up to a power of two.
		int needed = (int) ((MIN_DELAY + inDepth.getMaxValue() * 0.001) * AudioConfig.getSampleRate()) + 2;
		int size = Integer.highestOneBit(needed) * 2;
		State[] result = new State[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			result[chan] = new State(size, chan);
		}
		return result;
	}

	@Override
	public void process(State state, float[] input, float[] output) {
		int mask = state.line.length - 1;
		for (int i = 0; i < input.length; i++) {
			float x = input[i];
			state.line[state.position] = x;
			double sweep = 0.5 - 0.5 * Math.cos(2 * Math.PI * (state.phase - state.channel * skew));
			double delay = minDelay + depth * sweep;
			int whole = (int) delay;
			float fraction = (float) (delay - whole);
			float a = state.line[(state.position - whole) & mask];
			float b = state.line[(state.position - whole - 1) & mask];
			output[i] = dryGain * x + wetGain * (a + fraction * (b - a));
			state.position = (state.position + 1) & mask;
			state.phase += phaseStep;
			if (state.phase >= 1) {
				state.phase -= 1;
			}
		}
	}

	/**
	 * Delay line and LFO phase of one channel.
	 */
	static class State {
		final float[] line;
		final int channel;
		int position;
		double phase;

		State(int size, int channel) {
			this.line = new float[size];
			this.channel = channel;
		}
	}
}
