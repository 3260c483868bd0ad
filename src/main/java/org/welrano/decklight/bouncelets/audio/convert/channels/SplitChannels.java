/*
 * Splits a multi-channel wave into up to four mono waves, one per output port, each with the
 * input's frame count and windowing. Every cycle prepares all four outputs, copying input channel
 * k into output k where the input has it and zero-filling the others.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Sends channel k of the input as a mono wave through output k. Outputs beyond the channel count
 * deliver silence, so that their consumers keep running.
 */
public class SplitChannels extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio0 = new OutAudio("out0", "Channel 0");
	public OutAudio outAudio1 = new OutAudio("out1", "Channel 1");
	public OutAudio outAudio2 = new OutAudio("out2", "Channel 2");
	public OutAudio outAudio3 = new OutAudio("out3", "Channel 3");

	/**
	 * Field initialisers run in textual order, so the four ports above already exist when this
	 * array is built; the array fixes which channel each output receives.
	 */
	private final OutAudio[] outputs = { outAudio0, outAudio1, outAudio2, outAudio3 };

	public SplitChannels() {
		super("audio.convert.channels.split", "Split a wave into mono waves, one per channel");
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		for (int chan = 0; chan < outputs.length; chan++) {
			outputs[chan].prepare(1, in.nbFrames, in.windowing);
			WaveData out = outputs[chan].get();
			out.windowing = in.windowing;
			if (chan < in.nbChannels) {
				System.arraycopy(in.data[chan], 0, out.data[0], 0, in.nbFrames);
			} else {
				Arrays.fill(out.data[0], 0f);
			}
		}
	}
}
