/*
 * Holds one float amplitude per channel and frequency bin, allocated zero-filled at the sizes
 * given.
 */
package org.welrano.decklight.bouncelets.audio.base;

/**
 * One amplitude per frequency bin, data[channel][bin].
 */
public class FrequenciesData {

	public final float[][] data;
	public final int nbChannels;
	public final int nbBins;

	public FrequenciesData(int nbChannels, int nbBins) {
		this.nbChannels = nbChannels;
		this.nbBins = nbBins;
		this.data = new float[nbChannels][nbBins];
	}
}
