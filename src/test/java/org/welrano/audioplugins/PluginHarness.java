/*
 * Does the host's share of the plug-in tests. open builds a plug-in through its long constructor
 * with a 0 argument, sets 44.1 kHz and resumes it. set finds a parameter by name and passes text
 * through string2Parameter, failing the test if the text is refused. run drives processReplacing
 * block by block and realigns the result by the reported delay. sine and noise build signals at
 * RATE, and db and rmsDb measure results in decibels.
 */
package org.welrano.audioplugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

/**
 * Does the host's part for the plug-in tests: load, set parameters by name, run audio through
 * processReplacing, and measure the result.
 */
public class PluginHarness {

	public static final int RATE = 44100;

	public static <P extends PitchTechPlugin> P open(Class<P> type) throws Exception {
		// Every plug-in under test needs a public constructor that takes a long.
		P plugin = type.getConstructor(long.class).newInstance(0L);
		plugin.setSampleRate(RATE);
		plugin.resume();
		return plugin;
	}

	public static int index(PitchTechPlugin plugin, String name) {
		for (int i = 0; i < plugin.getNumParams(); i++) {
			if (plugin.getParameterName(i).equals(name)) {
				return i;
			}
		}
		// Fails the calling test instead of returning an index.
		throw new AssertionError("No parameter " + name);
	}

	public static void set(PitchTechPlugin plugin, String name, String text) {
		assertTrue(plugin.string2Parameter(index(plugin, name), text), name + "=" + text);
	}

	/**
	 * Runs the input (channels may be null, as a host does for mono) in host blocks, and returns
	 * the output shifted back by the reported initial delay.
	 */
	public static float[][] run(PitchTechPlugin plugin, float[][] input, int hostBlock) {
		int delay = plugin.getInitialDelay();
		int length = input[0].length;
		// Holds delay extra samples so the delayed tail is collected.
		float[][] output = new float[input.length][length + delay];
		// Entries for null input channels stay null, so the plug-in sees the same missing channel
		// a mono host passes.
		float[][] in = new float[input.length][];
		float[][] out = new float[input.length][];
		for (int start = 0; start < length + delay; start += hostBlock) {
			int count = Math.min(hostBlock, length + delay - start);
			for (int chan = 0; chan < input.length; chan++) {
				if (input[chan] != null) {
					in[chan] = new float[count];
					out[chan] = new float[count];
					// Past the end of the input the copy count is 0, and the fresh block stays
					// silent.
					System.arraycopy(input[chan], Math.min(start, length), in[chan], 0, Math.max(0, Math.min(count, length - start)));
				}
			}
			plugin.processReplacing(in, out, count);
			for (int chan = 0; chan < input.length; chan++) {
				if (out[chan] != null) {
					System.arraycopy(out[chan], 0, output[chan], start, count);
				}
			}
		}
		float[][] result = new float[input.length][length];
		for (int chan = 0; chan < input.length; chan++) {
			// Skipping delay samples lines result[i] up with input[i].
			System.arraycopy(output[chan], delay, result[chan], 0, length);
		}
		return result;
	}

	public static float[] sine(double frequency, int length) {
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			result[i] = (float) (0.5 * Math.sin(2 * Math.PI * frequency * i / RATE));
		}
		return result;
	}

	public static float[] noise(double level, int length, long seed) {
		Random random = new Random(seed);
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			result[i] = (float) (level * (2 * random.nextDouble() - 1));
		}
		return result;
	}

	public static float[] add(float[] a, float[] b) {
		float[] result = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = a[i] + b[i];
		}
		return result;
	}

	/**
	 * Level [dB] of one frequency in samples from..to, measured through a Hann window.
	 */
	public static double db(float[] signal, double frequency, int from, int to) {
		double re = 0, im = 0, norm = 0;
		for (int i = from; i < to; i++) {
			// Hann window over the span, summed into norm. Dividing by norm and doubling makes a
			// sine of amplitude A read A; for example, 0.5 reads -6.02 dB.
			double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * (i - from) / (to - from));
			double phase = 2 * Math.PI * frequency * i / RATE;
			re += signal[i] * window * Math.cos(phase);
			im += signal[i] * window * Math.sin(phase);
			norm += window;
		}
		// The 1e-12 term keeps log10 finite on silence, which reads -240 dB.
		return 20 * Math.log10(2 * Math.hypot(re, im) / norm + 1e-12);
	}

	/**
	 * RMS level [dB] of samples from..to.
	 */
	public static double rmsDb(float[] signal, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += signal[i] * signal[i];
		}
		// The 1e-24 term floors the mean square of silence at -240 dB.
		return 10 * Math.log10(sum / (to - from) + 1e-24);
	}
}
