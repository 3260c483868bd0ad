/*
 * Tests the host-facing surface of the plug-in, mostly on RingModulation opened through
 * PluginHarness at 44.1 kHz. It covers the parameter mapping between normalized and LADSPA values,
 * identity and latency reporting, and whether both process paths give the same output whatever the
 * host block. It also checks reset on resume, the rebuild on a sample-rate change, and latency
 * measured by the engine. Each test opens its own plug-in, and restoreRate puts the global
 * AudioConfig rate back after every test.
 */
package org.welrano.audioplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.noise;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.audioplugins.plugin.live.RingModulation;
import org.welrano.audioplugins.ports.DoublePortManager;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * The plug-in surface of PitchTechPlugin, on live RingModulation.
 */
class PitchTechPluginTest {

	/**
	 * Unit of the expected initial delay: 44.1 kHz gives BLOCK and 96 kHz gives twice BLOCK.
	 */
	private static final int BLOCK = 32;

	/**
	 * AudioConfig's rate is global, so a test that switches to 96 kHz would otherwise leak that
	 * rate into later tests.
	 */
	@AfterEach
	void restoreRate() {
		AudioConfig.setSampleRate(PluginHarness.RATE);
	}

	/**
	 * Expected normalized position on a cube-root scale from 0.5 to 1000. For example, 100 gives
	 * (4.642 - 0.794) / (10 - 0.794) ≈ 0.418.
	 */
	private static double cubeRootRatio(double value) {
		return (Math.cbrt(value) - Math.cbrt(0.5)) / (Math.cbrt(1000) - Math.cbrt(0.5));
	}

	/**
	 * Seeds 1 and 2 make the two channels differ and repeat identically on every run.
	 */
	private static float[][] stereoNoise(int length) {
		return new float[][] { noise(0.5, length, 1), noise(0.5, length, 2) };
	}

	@Test
	void parametersAndLadspa() throws Exception {
		RingModulation plugin = open(RingModulation.class);
		assertEquals(1, plugin.getNumParams());
		assertEquals("RM Frequency", plugin.getParameterName(0));
		assertEquals("", plugin.getParameterLabel(0));
		assertEquals("100.000", plugin.getParameterDisplay(0));
		assertEquals(cubeRootRatio(100), plugin.getParameter(0), 1e-6);
		plugin.setParameter(0, 0.5f);
		assertEquals(0.5f, plugin.getParameter(0), 1e-6);
		// Normalized 0.5 is the cube-root midpoint: ((0.794 + 10) / 2)^3 ≈ 157.2.
		double half = Math.pow((Math.cbrt(0.5) + Math.cbrt(1000)) / 2, 3);
		assertEquals(half, plugin.getLadspaParameter(0), 1e-3);
		assertEquals(0.5f, plugin.getLadspaParameterMinValue(0));
		assertEquals(1000f, plugin.getLadspaParameterMaxValue(0));
		assertEquals(0, plugin.getLadspaParameterHints(0));
		// 2000 lies above the LADSPA maximum, so the display is expected to show the clamped 1000.
		plugin.setLadspaParameter(0, 2000f);
		assertEquals("1000.000", plugin.getParameterDisplay(0));
		assertEquals(null, plugin.getParameterProperties(0));
	}

	@Test
	void identityAndLatency() throws Exception {
		RingModulation plugin = open(RingModulation.class);
		assertEquals(0x50A3726D, plugin.getUniqueID());
		assertEquals("PL Ring Modulation", plugin.getProductString());
		assertEquals("PL Ring Modulation", plugin.getEffectName());
		// Written as zero delay from the graph plus BLOCK.
		assertEquals(0 + BLOCK, plugin.getInitialDelay());
		assertEquals(2, plugin.getNumInputs());
		assertEquals(2, plugin.getNumOutputs());
		// canDo answers 1 for a supported feature and -1 for an unsupported one.
		assertEquals(1, plugin.canDo("2in2out"));
		assertEquals(-1, plugin.canDo("receiveVstMidiEvent"));
	}

	/**
	 * Runs the input through the accumulating process() in host blocks, onto outputs holding 0.25,
	 * and returns the output shifted back by the initial delay.
	 */
	private static float[][] runAdding(float[][] input, int hostBlock) throws Exception {
		RingModulation plugin = open(RingModulation.class);
		int delay = plugin.getInitialDelay();
		int length = input[0].length;
		// The run goes delay samples past the input, so the output of the last input sample is
		// captured.
		float[][] result = new float[2][length + delay];
		for (int start = 0; start < length + delay; start += hostBlock) {
			int count = Math.min(hostBlock, length + delay - start);
			float[][] in = new float[2][count];
			float[][] out = new float[2][count];
			for (int chan = 0; chan < 2; chan++) {
				// Math.min keeps the source offset in range, and the count drops to 0 once start
				// passes length, so tail blocks stay silent.
				System.arraycopy(input[chan], Math.min(start, length), in[chan], 0,
						Math.max(0, Math.min(count, length - start)));
				// process adds to what the output already holds, so every block is preset to 0.25
				// to show that accumulation.
				Arrays.fill(out[chan], 0.25f);
			}
			plugin.process(in, out, count);
			for (int chan = 0; chan < 2; chan++) {
				System.arraycopy(out[chan], 0, result[chan], start, count);
			}
		}
		plugin.close();
		// Dropping the first delay samples lines the output up with the input.
		return new float[][] { Arrays.copyOfRange(result[0], delay, length + delay),
				Arrays.copyOfRange(result[1], delay, length + delay) };
	}

	@Test
	void hostBlockLengthsGiveTheSameOutput() throws Exception {
		float[][] input = stereoNoise(10000);
		// The reference uses 100-sample host blocks. The replacing path must match it exactly for
		// blocks of 1, 100 and 4096.
		float[][] reference = run(open(RingModulation.class), input, 100);
		for (int hostBlock : new int[] { 1, 100, 4096 }) {
			float[][] replaced = run(open(RingModulation.class), input, hostBlock);
			float[][] added = runAdding(input, hostBlock);
			for (int chan = 0; chan < 2; chan++) {
				assertArrayEquals(reference[chan], replaced[chan], "host block " + hostBlock);
				for (int i = 0; i < reference[chan].length; i++) {
					// The accumulating output must equal the replaced output plus the 0.25 preset.
					assertEquals(reference[chan][i] + 0.25f, added[chan][i], 1e-6);
				}
			}
		}
	}

	@Test
	void resumeClearsSuspendedState() throws Exception {
		float[][] input = stereoNoise(4096);
		float[][] reference = run(open(RingModulation.class), input, 512);
		RingModulation plugin = open(RingModulation.class);
		// Processing other noise first leaves state behind. After suspend and resume, the output
		// must equal that of a fresh plug-in bit for bit.
		run(plugin, stereoNoise(1000), 100);
		plugin.suspend();
		plugin.resume();
		float[][] afterResume = run(plugin, input, 512);
		assertArrayEquals(reference[0], afterResume[0]);
		assertArrayEquals(reference[1], afterResume[1]);
		plugin.close();
	}

	/**
	 * Sets 250 Hz at 44.1 kHz and then lets changeRate switch to 96 kHz. The rebuilt graph must
	 * keep the parameter and report twice BLOCK.
	 */
	private static void assertRebuiltAt96k(Consumer<RingModulation> changeRate) throws Exception {
		RingModulation plugin = open(RingModulation.class);
		set(plugin, "RM Frequency", "250");
		changeRate.accept(plugin);
		assertEquals(96000, AudioConfig.getSampleRate());
		assertEquals(2 * BLOCK, plugin.getInitialDelay());
		assertEquals("250.000", plugin.getParameterDisplay(0));
		// The rebuilt graph modulates with 250 Hz at the new rate.
		float[][] input = stereoNoise(2048);
		float[][] output = run(plugin, input, 300);
		for (int i = 0; i < 2048; i++) {
			// Input times a 250 Hz sine from phase 0 at 96 kHz. For example, sample 96 is at 1 ms,
			// where the sine is sin(π/2) = 1.
			double expected = input[0][i] * Math.sin(2 * Math.PI * 250 * i / 96000);
			assertEquals(expected, output[0][i], 1e-4, "sample " + i);
		}
	}

	@Test
	void sampleRateChangeRebuilds() throws Exception {
		// Both entry points that set the rate must lead to the same rebuild.
		assertRebuiltAt96k(plugin -> plugin.setSampleRate(96000));
		assertRebuiltAt96k(plugin -> plugin.setBlockSizeAndSampleRate(4096, 96000));
	}

	/** A plug-in with a negative latency: it reports the latency its engine measures. */
	public static class MeasuredLatency extends PitchTechPlugin {

		public MeasuredLatency(long wrapper) {
			super(wrapper, "Test", -1, false);
		}

		@Override
		protected String getName() {
			return "Measured Latency";
		}

		@Override
		protected void createProcessingGraph(SimpleEngine engine) {
			WaveToSpectrum toSpectrum = new WaveToSpectrum();
			SpectrumToWave toWave = new SpectrumToWave();
			// The WaveToSpectrum to SpectrumToWave round trip gives the engine a nonzero delay to
			// measure.
			engine.addBouncelets(toSpectrum, toWave);
			engine.connect(toSpectrum.outSpectrum(), toWave.inSpectrum());
			engine.setInOut(toSpectrum.inAudio(), toWave.outAudio());
		}

		@Override
		protected void registerParameters() {
		}
	}

	@Test
	void measuredLatencyIsReportedAgainAfterARebuild() throws Exception {
		MeasuredLatency plugin = open(MeasuredLatency.class);
		int delay = plugin.getInitialDelay();
		assertTrue(delay > 2 * 512, "latency of the spectrum round trip plus the block: " + delay);
		// The rate change rebuilds the graph, and the measured latency must be reported again with
		// the same value.
		plugin.setSampleRate(48000);
		assertEquals(delay, plugin.getInitialDelay());
	}

	@Test
	void logScaleFromZeroReachesZero() {
		// Range 0 to 1 with default 0.5. Under LOG2 scaling, normalized 0 must still set exactly
		// 0.
		InDouble port = new InDouble("level", "Level", 0.5, 0, 1);
		port.setScaleType(ScaleType.LOG2);
		new DoublePortManager().setParameter(port, 0f);
		assertEquals(0.0, port.peek(), 1e-9);
	}

	@Test
	void oneProgramNoBypass() throws Exception {
		RingModulation plugin = open(RingModulation.class);
		assertEquals(1, plugin.getNumPrograms());
		assertEquals(0, plugin.getProgram());
		assertEquals("Default", plugin.getProgramName());
		// setBypass(true) returns false, so the plug-in takes no soft bypass.
		assertFalse(plugin.setBypass(true));
		assertTrue(plugin.getPlugCategory() == 1);
	}
}
