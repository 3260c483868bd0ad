package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

/**
 * Pitch shifter on a delay line: read heads ("rollers") read the past wave at the pitch ratio, each
 * for one period of the minimum band width, faded in and out by a Hann window. The rollers restart
 * in turn, evenly spread; a restarting roller takes the delay, within one such period, whose recent
 * wave best matches the one the newest roller is reading, so that they overlap in phase.
 */
public class PitchShiftRollers extends AudioStateWaveBouncelet<PitchShiftRollers.State> {

	// in ports

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inRatio = new InDouble("ratio", "Pitch shift ratio", 1.5, 0.5, 2);
	public InInt inQuality = new InInt("quality", "Number of rollers", 2, 2, 4);
	public InDouble inMinBandWidth = new InDouble("min band width", "Lowest frequency the rollers keep in phase [Hz]", 20, 5, 100);

	// out ports

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private double ratio;
	private int rollers;
	/**
	 * Life of a roller and range of the delay search [samples], a multiple of the rollers.
	 */
	private int window;

	public PitchShiftRollers() {
		super("audio.effect.wave.pitch.rollers", "Shift the pitch with rolling delay taps", false);
		inRatio.setScaleType(ScaleType.LOG2);
		inMinBandWidth.setScaleType(ScaleType.LOG2);
	}

	@Override
	public void cycle() {
		ratio = inRatio.read();
		super.cycle();
	}

	@Override
	public boolean checkForChanges() {
		return inQuality.isModified() || inMinBandWidth.isModified();
	}

	@Override
	protected State[] createStates(int nbChans) {
		rollers = inQuality.read();
		double sampleRate = AudioConfig.getSampleRate();
		window = rollers * (int) Math.round(sampleRate / inMinBandWidth.read() / rollers);
		// The delay reaches the search range plus the fall at the highest ratio, and the match
		// looks 10 ms further back.
		int needed = (int) (sampleRate / inMinBandWidth.getMinValue() * (1 + inRatio.getMaxValue()) + sampleRate / 100) + 4;
		int size = Integer.highestOneBit(needed) * 2;
		State[] result = new State[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			result[chan] = new State(size, rollers, window);
		}
		return result;
	}

	@Override
	public void process(State state, float[] input, float[] output) {
		float[] line = state.line;
		int mask = line.length - 1;
		float gain = 2f / rollers;
		int hop = window / rollers;
		int compare = Math.min(hop, AudioConfig.getSampleRate() / 100);
		// Shortest start delay that keeps the delay positive for a whole life.
		double start = Math.max(0, (ratio - 1) * window) + 1;
		for (int i = 0; i < input.length; i++) {
			line[state.position] = input[i];
			double sum = 0;
			for (int k = 0; k < rollers; k++) {
				if (state.age[k] == window) {
					state.age[k] = 0;
					state.delay[k] = start + match(state, (int) Math.round(state.delay[state.newest]), (int) start, compare);
					state.newest = k;
				}
				// A ratio raised during a roller's life may take its delay below zero.
				double delay = Math.max(0, state.delay[k]);
				int whole = (int) delay;
				float fraction = (float) (delay - whole);
				float a = line[(state.position - whole) & mask];
				float b = line[(state.position - whole - 1) & mask];
				double fade = 0.5 - 0.5 * Math.cos(2 * Math.PI * state.age[k] / window);
				sum += fade * (a + fraction * (b - a));
				state.delay[k] += 1 - ratio;
				state.age[k]++;
			}
			output[i] = (float) (gain * sum);
			state.position = (state.position + 1) & mask;
		}
	}

	/**
	 * Offset within one window after the start delay whose recent wave best correlates with the
	 * wave at the given delay.
	 */
	private int match(State state, int reference, int start, int compare) {
		float[] line = state.line;
		int mask = line.length - 1;
		// Straight copies: the reference wave, and the candidates' waves from the oldest sample.
		float[] target = state.target;
		float[] candidates = state.candidates;
		for (int t = 0; t < compare; t++) {
			target[t] = line[(state.position - reference - compare + 1 + t) & mask];
		}
		int oldest = state.position - start - window - compare + 2;
		for (int t = 0; t < window + compare - 1; t++) {
			candidates[t] = line[(oldest + t) & mask];
		}
		int best = 0;
		float bestSum = Float.NEGATIVE_INFINITY;
		for (int offset = 0; offset < window; offset++) {
			int from = window - 1 - offset;
			float sum = 0;
			float energy = 0;
			for (int t = 0; t < compare; t++) {
				sum += target[t] * candidates[from + t];
				energy += candidates[from + t] * candidates[from + t];
			}
			// Divided by the candidate's norm, so that a louder stretch out of phase does not win;
			// the addend keeps a silent stretch at 0, so that a silent reference still takes the
			// shortest delay.
			sum /= (float) Math.sqrt(energy) + Float.MIN_NORMAL;
			if (sum > bestSum) {
				bestSum = sum;
				best = offset;
			}
		}
		return best;
	}

	/**
	 * Delay line and rollers of one channel.
	 */
	static class State {
		final float[] line;
		final double[] delay;
		final int[] age;
		final float[] target;
		final float[] candidates;
		int position;
		int newest;

		State(int size, int rollers, int window) {
			this.line = new float[size];
			this.delay = new double[rollers];
			this.age = new int[rollers];
			this.target = new float[window];
			this.candidates = new float[2 * window];
			// Evenly spread, the first one restarting at once.
			for (int k = 0; k < rollers; k++) {
				age[k] = window - k * window / rollers;
				delay[k] = 1;
			}
		}
	}
}
