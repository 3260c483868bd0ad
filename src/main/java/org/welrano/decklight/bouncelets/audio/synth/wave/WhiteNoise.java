/*
 * Fills a one-channel output block of AudioConfig.blockSize() frames with gaussian samples on each
 * cycle, reusing the output data while the block size stays the same.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Generates mono white noise of unit variance (gaussian), one audio block per cycle.
 */
public class WhiteNoise extends Bouncelet {

	// out ports

	public OutAudio outAudio = new OutAudio("out", "White noise");

	// private members

	private final Random random = new Random();
	private WindowInfo windowing;

	// CTOR

	public WhiteNoise() {
		super("audio.synth.wave.whiteNoise", "Generate white noise");
	}

	// Bouncelet implementation

	@Override
	public void cycle() {
		int nbFrames = AudioConfig.blockSize();
		// A no-window description is built on the first cycle and whenever prepare allocates new
		// data, so it tracks the current block size.
		if (outAudio.prepare(1, nbFrames, windowing) || windowing == null) {
			windowing = WindowInfo.noWindow(nbFrames);
		}
		WaveData wave = outAudio.get();
		// Set again on each cycle because prepare sets windowing only on fresh data.
		wave.windowing = windowing;
		for (int i = 0; i < nbFrames; i++) {
			wave.data[0][i] = (float) random.nextGaussian();
		}
	}
}
