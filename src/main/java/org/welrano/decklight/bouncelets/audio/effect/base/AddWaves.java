/*
 * Adds two waves sample by sample; the output takes its channel count, length and windowing from
 * the first wave.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Sums two waves of the same shape, sample by sample.
 */
public class AddWaves extends Bouncelet {

	public InAudio inAudio1 = new InAudio("in1", "First input audio wave");
	public InAudio inAudio2 = new InAudio("in2", "Second input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Sum of the waves");

	public AddWaves() {
		super("audio.effect.base.addWaves", "Add two audio waves");
	}

	@Override
	public void cycle() {
		WaveData a = inAudio1.read();
		WaveData b = inAudio2.read();
		// The second wave needs at least as many frames per channel as the first.
		outAudio.prepare(a.nbChannels, a.nbFrames, a.windowing);
		WaveData out = outAudio.get();
		out.windowing = a.windowing;
		for (int chan = 0; chan < a.nbChannels; chan++) {
			// A channel index past the second wave's last channel is clamped to that last channel,
			// so a mono second wave is added to every channel.
			float[] other = b.data[Math.min(chan, b.nbChannels - 1)];
			for (int i = 0; i < a.nbFrames; i++) {
				out.data[chan][i] = a.data[chan][i] + other[i];
			}
		}
	}
}
