package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Arrays;
import java.util.Random;

import org.welrano.common.dsp.Biquad;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Generates mono thunder, one audio block per cycle: white noise of unit variance, band-passed
 * between inFrequencyMin and inFrequencyMax (two high-pass and two low-pass sections), under an
 * envelope of strikes at random times (one at the start) that each decay over about a second
 * and roll: a random modulation that changes every 0.05 to 0.15 s.
 */
public class Thunder extends Bouncelet {

	/**
	 * Mean time between two strikes [s].
	 */
	private static final double STRIKE_INTERVAL = 2.0;

	// in ports

	public InDouble inFrequencyMin = new InDouble("frequency min",
			"Lowest frequency of the thunder [Hz]", 40.0, 20.0, 2000.0);
	public InDouble inFrequencyMax = new InDouble("frequency max",
			"Highest frequency of the thunder [Hz]", 800.0, 50.0, 10000.0);

	// out ports

	public OutAudio outAudio = new OutAudio("out", "Thunder");

	// private members

	private final Random random = new Random();
	/**
	 * Biquad coefficients and memories of the two high-pass then the two low-pass sections.
	 */
	private final double[][] sections = new double[4][5];
	private final double[][] memories = new double[4][4];
	private WindowInfo windowing;
	private double strike;
	private double decayTime;
	private double roll;
	private double rollTarget;
	private double rollTime;
	private double gain;

	// CTOR

	public Thunder() {
		super("audio.synth.wave.thunder", "Generate thunder");
		inFrequencyMin.setScaleType(ScaleType.LOG2);
		inFrequencyMax.setScaleType(ScaleType.LOG2);
	}

	// Bouncelet implementation

	@Override
	protected void reset() {
		super.reset();
		for (double[] memory : memories) {
			Arrays.fill(memory, 0.0);
		}
		strike = 1.0;
		decayTime = 1.0;
		roll = 0.5;
		rollTarget = 0.5;
		rollTime = 0.0;
		gain = 0.0;
	}

	@Override
	public void cycle() {
		int nbFrames = AudioConfig.blockSize();
		if (outAudio.prepare(1, nbFrames, windowing) || windowing == null) {
			windowing = WindowInfo.noWindow(nbFrames);
		}
		double rate = AudioConfig.getSampleRate();
		if (inFrequencyMin.isModified() || inFrequencyMax.isModified()) {
			for (int k = 0; k < sections.length; k++) {
				boolean highPass = k < 2;
				Biquad.design(sections[k], (highPass ? inFrequencyMin : inFrequencyMax).peek(), highPass, rate);
			}
			inFrequencyMin.read();
			inFrequencyMax.read();
		}
		double duration = nbFrames / rate;
		if (random.nextDouble() < duration / STRIKE_INTERVAL) {
			strike = Math.max(strike, 0.4 + 0.6 * random.nextDouble());
			decayTime = 0.5 + 1.5 * random.nextDouble();
		}
		rollTime -= duration;
		if (rollTime <= 0.0) {
			rollTarget = random.nextDouble();
			rollTime = 0.05 + 0.1 * random.nextDouble();
		}
		roll += (rollTarget - roll) * 0.5;
		double target = strike * (0.05 + roll * roll);
		strike *= Math.exp(-duration / decayTime);

		WaveData wave = outAudio.get();
		wave.windowing = windowing;
		for (int i = 0; i < nbFrames; i++) {
			double value = random.nextGaussian();
			for (int k = 0; k < sections.length; k++) {
				value = Biquad.filter(sections[k], memories[k], value);
			}
			// The gain moves to its new value along the block, which avoids steps.
			wave.data[0][i] = (float) (value * (gain + (target - gain) * i / nbFrames));
		}
		gain = target;
	}
}
