package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * Sharp spectrum modes: DOUBLE modes have 2 layers, TRIPLE modes 3. LOW modes shift by an eighth
 * of the block, HIGH and SMOOTH modes by a sixteenth; LARGE modes use a block twice as long. Sizes
 * are given at 44100 Hz and follow the sample rate by octaves.
 */
public enum HqxMode {
	DOUBLE_LOW(2, 4096, 512),
	DOUBLE_LOW_LARGE(2, 8192, 1024),
	DOUBLE_SMOOTH(2, 4096, 256),
	TRIPLE_LOW(3, 4096, 512),
	TRIPLE_HIGH(3, 4096, 256),
	TRIPLE_HIGH_LARGE(3, 8192, 512);

	private final int nbLayers;
	private final int blockSize;
	private final int shiftSize;

	private HqxMode(int nbLayers, int blockSize, int shiftSize) {
		this.nbLayers = nbLayers;
		this.blockSize = blockSize;
		this.shiftSize = shiftSize;
	}

	public int getNbLayers() {
		return nbLayers;
	}

	public SharpInfo getInfo() {
		return new SharpInfo(AudioConfig.forSampleRate(blockSize), AudioConfig.forSampleRate(shiftSize));
	}
}
