package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Swaps the channels (reverses their order: left and right of a stereo wave change places); a
 * mono wave has its polarity swapped instead (inverted), which sets it in anti-phase with the
 * channel it was split from.
 */
public class Swap extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Swap() {
		super("audio.effect.base.swap", "Swap the channels, or the polarity of a mono wave");
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		outAudio.prepare(in.nbChannels, in.nbFrames, in.windowing);
		WaveData out = outAudio.get();
		out.windowing = in.windowing;
		if (in.nbChannels == 1) {
			for (int i = 0; i < in.nbFrames; i++) {
				out.data[0][i] = -in.data[0][i];
			}
		} else {
			for (int chan = 0; chan < in.nbChannels; chan++) {
				System.arraycopy(in.data[in.nbChannels - 1 - chan], 0, out.data[chan], 0,
						in.nbFrames);
			}
		}
	}
}
