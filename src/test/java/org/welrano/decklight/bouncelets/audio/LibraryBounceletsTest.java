/*
 * Tests library bouncelets by wiring them into Decklight or SimpleEngine graphs, feeding synthetic
 * audio and checking what comes out. The bouncelets covered are Level into Beat on tone bursts,
 * FrequenciesToSpectrum into BackSTFT, Stereo2Mono, StereoToQuad, NoiseExtractor and AudioConfig's
 * shared settings. Probe and Frequencies serve as sink and source. The Decklight graphs add
 * bouncelets, connect ports and commit before passes are driven with cycleManual. tonePower runs a
 * SimpleEngine with one sine per channel and measures each output channel's power.
 */
package org.welrano.decklight.bouncelets.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.welrano.audioplugins.engine.AudioSourceBouncelet;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.analysis.Beat;
import org.welrano.decklight.bouncelets.audio.analysis.Level;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.NoiseExtractor;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.Stereo2Mono;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.StereoToQuad;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.ClockData;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

class LibraryBounceletsTest {

	/** Collects what reaches its ports. */
	static class Probe extends Bouncelet {
		public InAudio inAudio = new InAudio("in", "Audio");
		public InputPort<ClockData> inClock = new InputPort<ClockData>(false, ClockData.class, "clock", "Ticks", null);
		final List<float[]> waves = new ArrayList<float[]>();
		final List<Double> ticks = new ArrayList<Double>();

		Probe() {
			super("test.probe", "Probe");
		}

		@Override
		public void cycle() {
			// The null check skips modified ports that carry no block. Only channel 0 is kept, as
			// a copy.
			if (inAudio.isModified() && inAudio.peek() != null) {
				waves.add(inAudio.read().data[0].clone());
			}
			if (inClock.isModified()) {
				ticks.add(inClock.read().time);
			}
		}
	}

	/** Emits one fixed frequencies block per pass. */
	static class Frequencies extends Bouncelet {
		public OutputPort<FrequenciesData> outFreqs = new OutputPort<FrequenciesData>(FrequenciesData.class, "out", "Frequencies");
		/**
		 * A single block is written every pass; the test puts 0.25 into bin 93 of its first row.
		 */
		final FrequenciesData data = new FrequenciesData(1, 1025);

		Frequencies() {
			super("test.frequencies", "Frequencies");
		}

		@Override
		public void cycle() {
			outFreqs.write(data);
		}
	}

	@Test
	void levelAndBeatTickOnBursts() {
		Decklight engine = new Decklight(true);
		AudioSourceBouncelet source = new AudioSourceBouncelet();
		int[] frame = { 0 };
		source.setup(data -> {
			for (int i = 0; i < 512; i++, frame[0]++) {
				// Each burst lasts 2205 of every 22050 frames, that is 0.05 s every 0.5 s at 44.1
				// kHz, so ticks are expected near multiples of 0.5 s.
				boolean burst = frame[0] % 22050 < 2205;
				data[0][i] = burst ? (float) Math.sin(frame[0] * 0.1) : 0f;
			}
			return 512;
		}, 1, 512);
		Level level = new Level();
		Beat beat = new Beat();
		Probe probe = new Probe();
		for (Bouncelet bouncelet : new Bouncelet[] { source, level, beat, probe }) {
			engine.addBouncelet(bouncelet);
		}
		engine.addConnection(source.outAudio, level.inAudio);
		engine.addConnection(level.outLevel, beat.inLevel);
		engine.addConnection(beat.outClock, probe.inClock);
		level.inSmoothDelay.write(0.02);
		engine.commit();
		engine.reset();
		// 5 * 44100 / 512 gives 430 passes of 512 samples, about 5 s. That holds bursts starting
		// at 0, 0.5, … 4.5 s (ten in all); at least 8 ticks are required.
		for (int pass = 0; pass < 5 * 44100 / 512; pass++) {
			engine.cycleManual();
		}
		// One tick per burst, each at its start.
		assertTrue(probe.ticks.size() >= 8, "ticks " + probe.ticks);
		for (double time : probe.ticks) {
			// Rounding time * 2 gives the nearest multiple of 0.5 s, and each tick must lie within
			// 60 ms of it.
			assertEquals(Math.round(time * 2) / 2.0, time, 0.06, "tick at " + time);
		}
	}

	@Test
	void frequenciesToSpectrumMakesThePartials() {
		Decklight engine = new Decklight(true);
		Frequencies frequencies = new Frequencies();
		frequencies.data.data[0][93] = 0.25f;
		FrequenciesToSpectrum toSpectrum = new FrequenciesToSpectrum();
		toSpectrum.inOverlapping.write(PowerOf2.p4);
		BackSTFT toWave = new BackSTFT();
		Probe probe = new Probe();
		for (Bouncelet bouncelet : new Bouncelet[] { frequencies, toSpectrum, toWave, probe }) {
			engine.addBouncelet(bouncelet);
		}
		engine.addConnection(frequencies.outFreqs, toSpectrum.inFreqs);
		engine.addConnection(toSpectrum.outSpectrum, toWave.inSpectrum);
		engine.addConnection(toWave.outAudio, probe.inAudio);
		engine.commit();
		engine.reset();
		for (int pass = 0; pass < 16; pass++) {
			engine.cycleManual();
		}
		// The last four 512-sample blocks make one 2048-sample frame. Its 1025-bin transform lines
		// up with the Frequencies block, so the partial should appear at bin 93.
		float[] wave = new float[2048];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(probe.waves.get(probe.waves.size() - 4 + i), 0, wave, 512 * i, 512);
		}
		Cmplx[] spectrum = Cmplx.newArray(1025);
		new BooFFT(1024).forwR2C(wave, spectrum);
		float peak = spectrum[93].mag();
		assertTrue(peak > 0);
		for (int bin = 0; bin < 1025; bin++) {
			// Leakage is allowed into bins 92 and 94; every other bin must stay under 1 % of the
			// peak magnitude.
			assertTrue(Math.abs(bin - 93) <= 1 || spectrum[bin].mag() < peak / 100, "bin " + bin);
		}
	}

	/**
	 * Runs 20 blocks of a 1000 Hz tone, one channel for each gain, and returns the mean power of
	 * every output channel in the last block.
	 */
	private static double[] tonePower(SimpleEngine engine, float... gains) {
		List<float[][]> output = new ArrayList<float[][]>();
		int[] frame = { 0 };
		engine.setup(data -> {
			for (int i = 0; i < 512; i++, frame[0]++) {
				for (int chan = 0; chan < gains.length; chan++) {
					// Frame n gets sin(2π·1000·n / 44100) times the channel's gain, so a gain g
					// gives a mean power of g² / 2.
					data[chan][i] = gains[chan] * (float) Math.sin(2 * Math.PI * 1000 * frame[0] / 44100);
				}
			}
			return 512;
		}, data -> output.add(data.clone()), gains.length, 512, false);
		for (int pass = 0; pass < 20; pass++) {
			engine.cycle();
		}
		float[][] last = output.get(19);
		double[] result = new double[last.length];
		for (int chan = 0; chan < last.length; chan++) {
			for (float sample : last[chan]) {
				result[chan] += sample * sample / 512;
			}
		}
		return result;
	}

	@Test
	void stereoToMonoKeepsAntiPhaseContent() {
		SimpleEngine engine = new SimpleEngine(PowerOf2.p512, -1);
		engine.buildFromSingleBouncelet(new IncarnatedBouncelet(new Stereo2Mono(), PowerOf2.p2048));
		double[] power = tonePower(engine, 1f, -0.9f);
		assertEquals(1, power.length);
		// The magnitudes are averaged (0.95), where a plain sum would nearly cancel (0.05).
		assertEquals(0.95 * 0.95 / 2, power[0], 0.05);

		// A sharp spectrum keeps its layers, each the average of the channels' same layer.
		engine = new SimpleEngine(PowerOf2.p512, -1);
		WaveToSharp toSharp = new WaveToSharp();
		Stereo2Mono toMono = new Stereo2Mono();
		SharpToWave toWave = new SharpToWave();
		engine.addBouncelets(toSharp, toMono, toWave);
		engine.connect(toSharp.getOutSpectrum(), toMono.inAudio);
		engine.connect(toMono.outAudio, toWave.inSpectrum);
		toSharp.getInMode().write(HqxMode.DOUBLE_LOW);
		engine.setInOut(toSharp.getInAudio(), toWave.outAudio);
		power = tonePower(engine, 1f, 0.5f);
		assertEquals(1, power.length);
		// The layers average 1 and 0.5 to 0.75, so the power is 0.75² / 2 ≈ 0.281.
		assertEquals(0.75 * 0.75 / 2, power[0], 0.01);
	}

	@Test
	void stereoToQuadSendsMonoToTheCentre() {
		SimpleEngine engine = new SimpleEngine(PowerOf2.p512, -1);
		engine.buildFromSingleBouncelet(new IncarnatedBouncelet(new StereoToQuad(), PowerOf2.p4096));
		double[] power = tonePower(engine, 1f);
		// A single input channel at gain 1 appears only in output channel 2, at 1² / 2 = 0.5.
		// Channels 0, 1 and 3 must sum to nearly zero.
		assertEquals(0.5, power[2], 0.01);
		assertEquals(0, power[0] + power[1] + power[3], 1e-4);
	}

	@Test
	void noiseExtractorTellsSinusFromNoise() {
		Random random = new Random(1);
		float[] wave = new float[2048];
		for (int i = 0; i < wave.length; i++) {
			// The sine sits at 200.5 cycles per 2048 samples, halfway between bins 200 and 201,
			// under a Hann window, with Gaussian noise at 0.01.
			double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / 2048);
			wave[i] = (float) (hann * (Math.sin(2 * Math.PI * 200.5 * i / 2048) + 0.01 * random.nextGaussian()));
		}
		Cmplx[] spectrum = Cmplx.newArray(1025);
		new BooFFT(1024).forwR2C(wave, spectrum);
		BitSet noise = new NoiseExtractor(1025, 1f, 0f, 0f).analyze(spectrum);
		assertFalse(noise.get(200) || noise.get(201), "the sine's bins are not noise");
		assertTrue(noise.cardinality() > 1025 / 2, "most bins are noise");
	}

	@Test
	void audioConfigSetsTheSharedBlockSizeAndRate() {
		AudioConfig config = new AudioConfig();
		Decklight engine = new Decklight(true);
		engine.addBouncelet(config);
		engine.commit();
		// Both settings are written after commit and only read back after one cycleManual pass.
		config.inBlockSize.write(PowerOf2.p1024);
		config.inSampleRate.write(SampleRate.r48000);
		engine.cycleManual();
		try {
			assertEquals(1024, AudioConfig.blockSize());
			assertEquals(1024.0, config.cycleSpeed().doubleValue());
			assertEquals(48000, AudioConfig.getSampleRate());
		} finally {
			AudioConfig.setBlockSize(PowerOf2.p512);
			AudioConfig.setSampleRate(44100);
		}
	}
}
