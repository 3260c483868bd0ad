package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;

/**
 * Spectra of one block, data[channel][bin] from DC through Nyquist. A sharp spectrum has several
 * layers per audio channel: channel k, layer l sits at index nbLayers * k + l.
 */
public class SpectrumData {

	public final Cmplx[][] data;
	public final int nbChannels;
	public final int nbBins;
	public final int nbLayers;
	/**
	 * null for plain spectra.
	 */
	public final HqxMode hqxMode;
	public WindowInfo windowing;

	public SpectrumData(int nbChannels, int nbBins, int nbLayers, HqxMode hqxMode) {
		this.nbChannels = nbChannels;
		this.nbBins = nbBins;
		this.nbLayers = nbLayers;
		this.hqxMode = hqxMode;
		this.data = Cmplx.newArray(nbChannels, nbBins);
	}

	/**
	 * Frames of the block before zero padding.
	 */
	public int getNbFrames() {
		int padding = (windowing == null ? 1 : windowing.getZeroPadding().intValue());
		return (nbBins - 1) * 2 / padding;
	}

	public int audioChannels() {
		return nbChannels / nbLayers;
	}

	/**
	 * Puts in dest[k] the sum of the layers of audio channel k.
	 */
	public void fillSumByLayer(Cmplx[][] dest) {
		for (int chan = 0; chan < audioChannels(); chan++) {
			for (int i = 0; i < nbBins; i++) {
				dest[chan][i].set(data[nbLayers * chan][i]);
				for (int layer = 1; layer < nbLayers; layer++) {
					dest[chan][i].add(data[nbLayers * chan + layer][i]);
				}
			}
		}
	}
}
