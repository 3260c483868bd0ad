package org.welrano.decklight.bouncelets.audio.base;

/**
 * A block of audio samples, data[channel][frame].
 */
public class WaveData {

	public final float[][] data;
	public final int nbChannels;
	public final int nbFrames;
	public WindowInfo windowing;

	public WaveData(int nbChannels, int nbFrames) {
		this.nbChannels = nbChannels;
		this.nbFrames = nbFrames;
		this.data = new float[nbChannels][nbFrames];
	}

	/**
	 * Bins of the spectrum of this block once zero padded: DC through Nyquist.
	 */
	public int getNbBins(PowerOf2 zeroPadding) {
		return nbFrames * zeroPadding.intValue() / 2 + 1;
	}
}
