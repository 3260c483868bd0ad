/*
 * Packs channel 0 of each non-null input wave into one output channel, in input order, so
 * unconnected inputs leave no gap. The first non-null input fixes the frame count and windowing of
 * the output. When every input reads null, the cycle returns without preparing or writing the
 * output.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Merges mono waves into one wave: one channel per input that carries data (the connected ones),
 * in input order; of each input only channel 0 is taken.
 */
public class MergeChannels extends Bouncelet {

	public InAudio inAudio0 = new InAudio("in0", "Channel 0");
	public InAudio inAudio1 = new InAudio("in1", "Channel 1");
	public InAudio inAudio2 = new InAudio("in2", "Channel 2");
	public InAudio inAudio3 = new InAudio("in3", "Channel 3");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public MergeChannels() {
		super("audio.convert.channels.merge", "Merge mono waves into one multi-channel wave");
	}

	@Override
	public void cycle() {
		WaveData[] inputs = { inAudio0.read(), inAudio1.read(), inAudio2.read(), inAudio3.read() };
		int count = 0;
		WaveData first = null;
		for (WaveData input : inputs) {
			if (input != null) {
				first = (first == null ? input : first);
				count++;
			}
		}
		if (first == null) {
			return;
		}
		// Frames are sized by the first input: a shorter input fills only its own length, and a
		// longer one is cut to this length.
		outAudio.prepare(count, first.nbFrames, first.windowing);
		WaveData out = outAudio.get();
		out.windowing = first.windowing;
		// Channels are numbered by present inputs only; for example, with in0 and in2 present the
		// output has two channels, and in2 lands in channel 1.
		int chan = 0;
		for (WaveData input : inputs) {
			if (input != null) {
				System.arraycopy(input.data[0], 0, out.data[chan++], 0,
						Math.min(input.nbFrames, out.nbFrames));
			}
		}
	}
}
