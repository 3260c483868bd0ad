package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.common.dsp.Biquad;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Shifts every frequency by the same number of hertz (single sideband modulation): two allpass
 * chains 90 degrees apart make the analytic signal, which is turned by a complex oscillator. On a
 * downward shift the filter first cuts the lows that would fold over 0 Hz.
 */
public class Detune extends AudioStateWaveBouncelet<Detune.State> {

	/**
	 * Allpass coefficients of the two chains; the second chain also delays by one sample and lags
	 * the first by 90 degrees (within a degree from 20 Hz to 21 kHz at 44100 Hz).
	 */
	private static final double[] IN_PHASE = { 0.4021921162426, 0.8561710882420, 0.9722909545651,
			0.9952884791278 };
	private static final double[] QUADRATURE = { 0.6923878, 0.9360654322959, 0.9882295226860,
			0.9987488452737 };

	// in ports

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inShift = new InDouble("shift", "Frequency shift [Hz]", 10, -1000, 1000);
	public InBoolean inFilter = new InBoolean(false, "filter", "Cut the lows that a downward shift would fold over", true);

	// out ports

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private double phaseStep;
	private boolean filter;
	/**
	 * High pass at the downward shift: b0, b1, b2, a1, a2.
	 */
	private final double[] highPass = new double[5];

	public Detune() {
		super("audio.effect.wave.pitch.detune", "Shift the frequencies by a constant amount", false);
		inShift.setScaleType(ScaleType.CUBEROOT);
	}

	@Override
	public void cycle() {
		double sampleRate = AudioConfig.getSampleRate();
		double shift = inShift.read();
		phaseStep = shift / sampleRate;
		filter = inFilter.read() && shift < 0;
		if (filter) {
			Biquad.design(highPass, -shift, true, sampleRate);
		}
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
			double x = input[i];
			if (filter) {
				x = Biquad.filter(highPass, state.highPass, x);
			}
			double re = allpass(IN_PHASE, state.inPhase, x);
			double im = allpass(QUADRATURE, state.quadrature, state.previous);
			state.previous = x;
			double angle = 2 * Math.PI * state.phase;
			output[i] = (float) (re * Math.cos(angle) - im * Math.sin(angle));
			state.phase += phaseStep;
			state.phase -= Math.floor(state.phase);
		}
	}

	/**
	 * One sample through a chain of allpass sections (a^2 - z^-2) / (1 - a^2 z^-2); memory holds
	 * x[n-1], x[n-2], y[n-1], y[n-2] of each section.
	 */
	private static double allpass(double[] coefs, double[] memory, double x) {
		for (int k = 0; k < coefs.length; k++) {
			int m = 4 * k;
			double c = coefs[k] * coefs[k];
			double y = c * (x + memory[m + 3]) - memory[m + 1];
			memory[m + 1] = memory[m];
			memory[m] = x;
			memory[m + 3] = memory[m + 2];
			memory[m + 2] = y;
			x = y;
		}
		return x;
	}

	/**
	 * Filter memories and oscillator phase of one channel.
	 */
	static class State {
		final double[] highPass = new double[4];
		final double[] inPhase = new double[4 * IN_PHASE.length];
		final double[] quadrature = new double[4 * QUADRATURE.length];
		double previous;
		double phase;
	}
}
