/*
 * Checks SimpleEngine with 512-sample blocks. process installs callbacks that count input and
 * output calls and copy every output block, runs one cycle per input block, and stitches the
 * copies into whole channels. The tests wire spectrum conversions, STFT and FFT round trips, and a
 * StereoToQuad wrapped with a 4096 block. They compare output with the input delayed by a measured
 * or fixed latency.
 */
package org.welrano.audioplugins.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.StereoToQuad;
import org.welrano.decklight.macro.IncarnatedBouncelet;

class SimpleEngineTest {

	private static final int BLOCK = 512;

	private int inputs;
	private int outputs;
	/**
	 * Copies of each output block in arrival order, cleared at the start of every process call.
	 */
	private final List<float[][]> blocks = new ArrayList<float[][]>();

	/**
	 * Runs the wired engine on the stereo input, checking that every cycle takes one input block
	 * and gives one output block; returns every output channel.
	 */
	private float[][] process(SimpleEngine engine, float[][] input, boolean computeLatency) {
		inputs = 0;
		outputs = 0;
		blocks.clear();
		engine.setup(data -> {
			for (int chan = 0; chan < data.length; chan++) {
				// The input callback copies the next BLOCK from each channel, indexed by how many
				// blocks have already been read.
				System.arraycopy(input[chan], inputs * BLOCK, data[chan], 0, BLOCK);
			}
			inputs++;
			return BLOCK;
		}, data -> {
			outputs++;
			float[][] copy = new float[data.length][];
			for (int chan = 0; chan < data.length; chan++) {
				// Cloning keeps each stored block independent of later writes to the arrays the
				// engine hands over.
				copy[chan] = data[chan].clone();
			}
			blocks.add(copy);
		}, 2, BLOCK, computeLatency);
		for (int cycle = 1; cycle <= input[0].length / BLOCK; cycle++) {
			engine.cycle();
			// Each cycle must pull exactly one input block and push exactly one output block.
			assertEquals(cycle, inputs);
			assertEquals(cycle, outputs);
		}
		// The channel count comes from the first block: 2 for the round trips and 4 for
		// StereoToQuad.
		float[][] result = new float[blocks.get(0).length][input[0].length];
		for (int i = 0; i < blocks.size(); i++) {
			for (int chan = 0; chan < result.length; chan++) {
				System.arraycopy(blocks.get(i)[chan], 0, result[chan], i * BLOCK, BLOCK);
			}
		}
		return result;
	}

	private float[] process(SimpleEngine engine, float[] input, boolean computeLatency) {
		// Mono test signals go into both channels, and only the left output is returned.
		return process(engine, new float[][] { input, input }, computeLatency)[0];
	}

	private static float[] sine(int length) {
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			result[i] = (float) Math.sin(2 * Math.PI * 1000 * i / 44100 + 0.3);
		}
		return result;
	}

	private static void assertDelayed(float[] input, float[] output, int delay) {
		// Comparison starts 4096 samples past the delay, so start-up output is not checked.
		for (int i = delay + 4096; i < output.length; i++) {
			assertEquals(input[i - delay], output[i], 1e-4, "sample " + i);
		}
	}

	private static SimpleEngine waveToSpectrumToWave(int latency, PowerOf2 overlap) {
		// -1 lets the engine measure its latency, while the 5000 case shows a fixed value being
		// used as given.
		SimpleEngine engine = new SimpleEngine(PowerOf2.p512, latency);
		WaveToSpectrum toSpectrum = new WaveToSpectrum();
		SpectrumToWave toWave = new SpectrumToWave();
		engine.addBouncelets(toSpectrum, toWave);
		engine.connect(toSpectrum.outSpectrum(), toWave.inSpectrum());
		toSpectrum.inOverlap().write(overlap);
		engine.setInOut(toSpectrum.inAudio(), toWave.outAudio());
		return engine;
	}

	@Test
	void cyclesOnceAndReportsLatencyWhateverTheInnerBlockSizes() {
		float[] input = sine(40 * BLOCK);
		SimpleEngine engine = new SimpleEngine(PowerOf2.p512, -1);
		engine.buildFromSingleBouncelet(new IncarnatedBouncelet(new StereoToQuad(), PowerOf2.p4096));
		// In phase, all goes to the centre, channel 2. The measuring pass leaves nothing behind.
		float[] centre = process(engine, new float[][] { input, input }, true)[2];
		// window - hop, plus the hop block that waits for its second half
		assertEquals(4096 - 1024 + 512, engine.getSampleLatency());
		assertDelayed(input, centre, 4096 - 1024 + 512);

		engine = waveToSpectrumToWave(-1, PowerOf2.p8);
		// Window 2048 with overlap 8 gives a hop of 256, so the delay is 2048 - 256 + 256 = 2048,
		// which matches the reported latency.
		assertDelayed(input, process(engine, input, true), 2048 - 256 + 256);
		assertEquals(2048, engine.getSampleLatency());

		engine = waveToSpectrumToWave(5000, PowerOf2.p8);
		// The fixed 5000 is reported in place of the 2048 the engine would measure, and the output
		// is delayed to match.
		assertDelayed(input, process(engine, input, true), 5000);
		assertEquals(5000, engine.getSampleLatency());
	}

	@Test
	void waveToSpectrumAndBackReproducesTheInput() {
		float[] input = sine(30 * BLOCK);
		for (PowerOf2 overlap : new PowerOf2[] { PowerOf2.p4, PowerOf2.p8 }) {
			// The hop is 2048 / overlap, so 512 for 4 and 256 for 8. The expected delays are 2048
			// - 512 + 0 = 1536 and 2048 - 256 + 256 = 2048.
			int hop = 2048 / overlap.intValue();
			assertDelayed(input, process(waveToSpectrumToWave(-1, overlap), input, false),
					2048 - hop + (BLOCK - hop));
		}
	}

	@Test
	void stftRoundTripDelaysBySizeMinusHop() {
		float[] input = sine(30 * BLOCK);
		for (PowerOf2 size : new PowerOf2[] { PowerOf2.p2048, PowerOf2.p512 }) {
			SimpleEngine engine = new SimpleEngine(PowerOf2.p512, -1);
			ForwSTFT forward = new ForwSTFT();
			BackSTFT backward = new BackSTFT();
			engine.addBouncelets(forward, backward);
			engine.connect(forward.outSpectrum, backward.inSpectrum);
			forward.inBlockSize.write(size);
			engine.setInOut(forward.inAudio, backward.outAudio);
			float[] output = process(engine, input, false);
			if (size == PowerOf2.p2048) {
				// 2048-sample frames give a delay of 2048 - 512 = 1536 samples.
				assertDelayed(input, output, 2048 - BLOCK);
			} else {
				// Overlap 1 leaves no tail: each block comes back windowed, whole in its middle.
				for (int i = BLOCK / 2; i < input.length; i += BLOCK) {
					assertEquals(input[i], output[i], 1e-4, "sample " + i);
				}
			}
		}
	}

	@Test
	void fftRoundTripWithZeroPadding() {
		float[] input = sine(8 * BLOCK);
		// Zero padding of 1, 2 and 4 must all return the input sample for sample, with no delay.
		for (PowerOf2 padding : new PowerOf2[] { PowerOf2.p1, PowerOf2.p2, PowerOf2.p4 }) {
			SimpleEngine engine = new SimpleEngine(PowerOf2.p512, -1);
			ForwardFFT forward = new ForwardFFT();
			BackwardFFT backward = new BackwardFFT();
			engine.addBouncelets(forward, backward);
			engine.connect(forward.outAudio, backward.inSpectrum);
			forward.inZeroPadding.write(padding);
			engine.setInOut(forward.inAudio, backward.outAudio);
			float[] output = process(engine, input, false);
			for (int i = 0; i < input.length; i++) {
				assertEquals(input[i], output[i], 1e-4);
			}
		}
	}

	@Test
	void stereoToQuadSendsInPhaseToCentreAndAntiPhaseToRear() {
		float[] tone = sine(30 * BLOCK);
		float[] inverted = new float[tone.length];
		for (int i = 0; i < tone.length; i++) {
			inverted[i] = -tone[i];
		}
		for (int rear = 0; rear < 2; rear++) {
			SimpleEngine engine = new SimpleEngine(PowerOf2.p512, -1);
			engine.buildFromSingleBouncelet(new IncarnatedBouncelet(new StereoToQuad(), PowerOf2.p4096));
			// rear 0 feeds identical channels and rear 1 an inverted right channel. The energy
			// must then land only on channel 2 or channel 3, with silence elsewhere.
			float[][] output = process(engine, new float[][] { tone, rear == 0 ? tone : inverted }, true);
			assertEquals(4, output.length);
			for (int chan = 0; chan < 4; chan++) {
				float[] expected = (chan == 2 + rear ? tone : new float[tone.length]);
				assertEquals(energy(expected), energy(output[chan]), 1e-3, "channel " + chan);
			}
		}
	}

	private static double energy(float[] data) {
		double sum = 0;
		// Mean square from sample 8192 on, so start-up samples are left out of the comparison.
		for (int i = 8192; i < data.length; i++) {
			sum += data[i] * data[i];
		}
		return sum / (data.length - 8192);
	}
}
