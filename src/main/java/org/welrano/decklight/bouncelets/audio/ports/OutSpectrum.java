package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.ports.OutputPort;

/**
 * Audio spectrum output. The data object is reused from cycle to cycle while its shape stays.
 */
public class OutSpectrum extends OutputPort<SpectrumData> {

	private SpectrumData data;

	public OutSpectrum(String name, String description) {
		super(SpectrumData.class, name, description);
	}

	/**
	 * @return true when new data had to be allocated
	 */
	public boolean prepare(int nbChannels, int nbBins, int nbLayers, HqxMode hqxMode,
			WindowInfo windowing) {
		if (data != null && data.nbChannels == nbChannels && data.nbBins == nbBins
				&& data.nbLayers == nbLayers && data.hqxMode == hqxMode) {
			return false;
		}
		data = new SpectrumData(nbChannels, nbBins, nbLayers, hqxMode);
		data.windowing = windowing;
		return true;
	}

	/**
	 * @return the data this cycle fills; it is delivered when the cycle returns
	 */
	public SpectrumData get() {
		pending = data;
		return data;
	}
}
