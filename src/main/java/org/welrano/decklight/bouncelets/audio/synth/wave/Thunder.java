package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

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
	private final Section[] sections = { new Section(), new Section(), new Section(),
			new Section() };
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
		for (Section section : sections) {
			section.clear();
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
			double low = inFrequencyMin.read() / rate;
			double high = inFrequencyMax.read() / rate;
			sections[0].setup(low, true);
			sections[1].setup(low, true);
			sections[2].setup(high, false);
			sections[3].setup(high, false);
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
			for (Section section : sections) {
				value = section.process(value);
			}
			// The gain moves to its new value along the block, which avoids steps.
			wave.data[0][i] = (float) (value * (gain + (target - gain) * i / nbFrames));
		}
		gain = target;
	}

	/**
	 * Second order Butterworth high-pass or low-pass section.
	 */
	private static class Section {

		private double b0, b1, b2, a1, a2;
		private double z1, z2;

		/**
		 * @param frequency cut-off frequency divided by the sample rate
		 */
		void setup(double frequency, boolean highPass) {
			double omega = 2.0 * Math.PI * frequency;
			double alpha = Math.sin(omega) / Math.sqrt(2.0);
			double cos = Math.cos(omega);
			double norm = 1.0 + alpha;
			b1 = (highPass ? -(1.0 + cos) : 1.0 - cos) / norm;
			b0 = (highPass ? -b1 : b1) / 2.0;
			b2 = b0;
			a1 = -2.0 * cos / norm;
			a2 = (1.0 - alpha) / norm;
		}

		double process(double input) {
			double output = b0 * input + z1;
			z1 = b1 * input - a1 * output + z2;
			z2 = b2 * input - a2 * output;
			return output;
		}

		void clear() {
			z1 = 0.0;
			z2 = 0.0;
		}
	}
}
