package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Extracts the short (transient) part of a spectrum: the bins whose power exceeds their running
 * mean power by the factor 1 + 1 / threshold, so a higher threshold lets more bins through (3 at
 * threshold 0.5, 2 at 1). The bins of steady sounds stay near their mean and are taken out.
 */
public class BeatExtract extends Bouncelet {

	/**
	 * Time constant of the running mean power of each bin [s].
	 */
	private static final double AVERAGE_TIME = 0.1;

	// in ports

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inThreshold = new InDouble("threshold",
			"Sensitivity: the bins above 1 + 1 / threshold times their mean power are short", 1.0,
			0.1, 2.0);

	// out ports

	public OutSpectrum outShort = new OutSpectrum("short", "Short (transient) part");

	// private members

	private float[][] average;

	// CTOR

	public BeatExtract() {
		this("audio.effect.spectrum.time.beatExtract", "Extract the beats (transients)");
	}

	protected BeatExtract(String id, String description) {
		super(id, description);
	}

	// Bouncelet implementation

	@Override
	protected void reset() {
		super.reset();
		average = null;
	}

	@Override
	public void cycle() {
		SpectrumData spectrum = inAudio.read();
		float factor = (float) (1.0 + 1.0 / inThreshold.read());
		outShort.prepare(spectrum.nbChannels, spectrum.nbBins, spectrum.nbLayers,
				spectrum.hqxMode, spectrum.windowing);
		SpectrumData result = outShort.get();
		result.windowing = spectrum.windowing;
		if (average == null || average.length != spectrum.nbChannels
				|| average[0].length != spectrum.nbBins) {
			average = new float[spectrum.nbChannels][spectrum.nbBins];
		}
		// Example: a hop of 512 frames at 44100 Hz moves the mean by 11% of the difference.
		int hop = spectrum.getNbFrames() / spectrum.windowing.getOverlapping().intValue();
		float rate = (float) (1.0 - Math.exp(-hop / (AVERAGE_TIME * AudioConfig.getSampleRate())));
		boolean keepShort = isShortKept();
		for (int chan = 0; chan < spectrum.nbChannels; chan++) {
			for (int i = 0; i < spectrum.nbBins; i++) {
				float power = spectrum.data[chan][i].powerMag();
				boolean isShort = power > factor * average[chan][i];
				average[chan][i] += (power - average[chan][i]) * rate;
				if (isShort == keepShort) {
					result.data[chan][i].set(spectrum.data[chan][i]);
				} else {
					result.data[chan][i].clear();
				}
			}
		}
	}

	// utilities

	/**
	 * @return true to output the short bins, false to output the others (the steady part)
	 */
	protected boolean isShortKept() {
		return true;
	}
}
