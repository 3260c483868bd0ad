package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Gives the incoming spectrum a shape: each bin is multiplied by the shape's value for that bin,
 * every layer of an audio channel by the shape of that channel. A white noise of unit variance
 * shaped by Formants gets the spectral envelope and level of the analysed sound.
 */
public class Shaper extends Bouncelet {

	// in ports

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	public InFrequencies inShape = new InFrequencies("shape", "Spectral envelope to give");

	// out ports

	public OutSpectrum outSpectrum = new OutSpectrum("out", "Shaped audio spectrum");

	// CTOR

	public Shaper() {
		super("audio.effect.spectrum.filter.shaper", "Give a spectrum the shape of another");
	}

	// Bouncelet implementation

	@Override
	public void cycle() {
		SpectrumData spectrum = inSpectrum.read();
		FrequenciesData shape = inShape.read();
		outSpectrum.prepare(spectrum.nbChannels, spectrum.nbBins, spectrum.nbLayers,
				spectrum.hqxMode, spectrum.windowing);
		SpectrumData result = outSpectrum.get();
		result.windowing = spectrum.windowing;
		for (int chan = 0; chan < spectrum.nbChannels; chan++) {
			float[] gains = shape.data[chan / spectrum.nbLayers];
			for (int i = 0; i < spectrum.nbBins; i++) {
				result.data[chan][i].set(spectrum.data[chan][i]);
				result.data[chan][i].mul(gains[i]);
			}
		}
	}
}
