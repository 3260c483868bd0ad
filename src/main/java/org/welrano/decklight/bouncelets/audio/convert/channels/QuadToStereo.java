package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Folds the four channels of StereoToQuad (west, east, north = center, south = rear) back to
 * stereo at half level: left = (west + north + south) / 2, right = (east + north - south) / 2, the
 * inverse of StereoToQuad but for the factor 1/2 (Headphonize corrects it by 2). Missing channels
 * count as silent.
 */
public class QuadToStereo extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave (west, east, north, south)");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave (left, right)");

	public QuadToStereo() {
		super("audio.convert.channels.quadToStereo", "Fold four channels down to stereo");
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		outAudio.prepare(2, in.nbFrames, in.windowing);
		WaveData out = outAudio.get();
		out.windowing = in.windowing;
		float[] left = out.data[0];
		float[] right = out.data[1];
		for (int i = 0; i < in.nbFrames; i++) {
			float west = in.data[0][i];
			float east = (in.nbChannels > 1 ? in.data[1][i] : west);
			float north = (in.nbChannels > 2 ? in.data[2][i] : 0f);
			float south = (in.nbChannels > 3 ? in.data[3][i] : 0f);
			left[i] = 0.5f * (west + north + south);
			right[i] = 0.5f * (east + north - south);
		}
	}
}
