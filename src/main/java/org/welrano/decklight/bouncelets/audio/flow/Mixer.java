/*
 * Reads the three inputs, takes the one with the most channels as the output shape, zeroes the
 * reused output and adds each present input into it with a common gain. Nothing is delivered when
 * no input has data.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InBoolean;

/**
 * Sums the waves of the inputs that carry data (the connected ones); when normalized, divides the
 * sum by their count. A mono input is added to every channel. Latencies are not aligned: see
 * Synchronize.
 */
public class Mixer extends Bouncelet {

	public InAudio inAudio0 = new InAudio("in0", "First input audio wave");
	public InAudio inAudio1 = new InAudio("in1", "Second input audio wave");
	public InAudio inAudio2 = new InAudio("in2", "Third input audio wave");
	public InBoolean inNormalized = new InBoolean(false, "normalized",
			"Divide the sum by the number of inputs", true);
	public OutAudio outAudio = new OutAudio("out", "Mixed audio wave");

	public Mixer() {
		super("audio.flow.mixer", "Mix several audio waves into one");
	}

	@Override
	public void cycle() {
		WaveData[] inputs = { inAudio0.read(), inAudio1.read(), inAudio2.read() };
		int count = 0;
		WaveData shape = null;
		for (WaveData input : inputs) {
			if (input != null) {
				count++;
				// The strict comparison keeps the earliest input when channel counts tie.
				if (shape == null || input.nbChannels > shape.nbChannels) {
					shape = input;
				}
			}
		}
		if (shape == null) {
			// Returning before get() leaves no pending output for this cycle.
			return;
		}
		outAudio.prepare(shape.nbChannels, shape.nbFrames, shape.windowing);
		WaveData out = outAudio.get();
		out.windowing = shape.windowing;
		// Example: two connected inputs with normalized set give a gain of 0.5 each.
		float gain = (inNormalized.read().booleanValue() ? 1f / count : 1f);
		for (float[] channel : out.data) {
			// The output object is reused across cycles, so old sums must be cleared.
			Arrays.fill(channel, 0f);
		}
		for (WaveData input : inputs) {
			if (input != null) {
				for (int chan = 0; chan < out.nbChannels; chan++) {
					// An input with fewer channels repeats its last channel into the higher ones.
					float[] src = input.data[Math.min(chan, input.nbChannels - 1)];
					float[] dst = out.data[chan];
					// A shorter input only adds into its first frames.
					for (int i = Math.min(src.length, dst.length) - 1; i >= 0; i--) {
						dst[i] += gain * src[i];
					}
				}
			}
		}
	}
}
