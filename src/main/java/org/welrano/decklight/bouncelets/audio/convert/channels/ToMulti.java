/*
 * Builds an output wave of inChannels channels, each a copy of an input channel, with the input's
 * frame count and windowing.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InInt;

/**
 * Copies a mono wave to inChannels channels; a wave of several channels passes channel for channel.
 */
public class ToMulti extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InInt inChannels = new InInt(true, "channels", "Number of output channels", 2, 1, 16);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public ToMulti() {
		super("audio.convert.channels.toMulti", "Copy a mono wave to several channels");
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		outAudio.prepare(inChannels.read().intValue(), in.nbFrames, in.windowing);
		WaveData out = outAudio.get();
		out.windowing = in.windowing;
		for (int channel = 0; channel < out.nbChannels; channel++) {
			// The modulo repeats the input channels cyclically: a mono input fills every channel,
			// and a stereo input sent to 5 channels gives L, R, L, R, L. With fewer output
			// channels than input channels, the extra input channels are dropped.
			System.arraycopy(in.data[channel % in.nbChannels], 0, out.data[channel], 0, in.nbFrames);
		}
	}
}
