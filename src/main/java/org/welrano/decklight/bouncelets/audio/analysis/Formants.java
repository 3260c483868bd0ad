package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutputPort;

/**
 * Follows the spectral envelope (the formants) of the incoming spectrum, one per audio channel.
 * The power of each bin is averaged twice over HALF_BAND on either side, which covers several
 * harmonics and so leaves no harmonic lines. The envelope rises at once and decays towards lower
 * values by the share inDecayFreq per audio block. Its unit is the magnitude per bin of a white
 * noise of unit variance (the power of the analysis window is divided out): Shaper multiplies
 * such a noise by it to give the noise the spectral level of the input. Sharp spectra are
 * analysed through the sum of their layers.
 */
public class Formants extends Bouncelet {

	/**
	 * Half width of each of the two moving averages across the bins [Hz].
	 */
	private static final double HALF_BAND = 200.0;

	// in ports

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	public InDouble inDecayFreq = new InDouble("decayFreq",
			"Share of the envelope decay per audio block", 0.2, 0.0, 1.0);

	// out ports

	public OutputPort<FrequenciesData> outShape = new OutputPort<FrequenciesData>(
			FrequenciesData.class, "shape", "Spectral envelope [magnitude per bin]");

	// private members

	private FrequenciesData shape;
	private Cmplx[][] sum;
	private float[] power;
	private double[] prefix;

	// CTOR

	public Formants() {
		super("audio.analysis.formants", "Follow the spectral envelope (formants)");
	}

	// Bouncelet implementation

	@Override
	protected void reset() {
		super.reset();
		shape = null;
	}

	@Override
	public void cycle() {
		SpectrumData spectrum = inSpectrum.read();
		int nbChannels = spectrum.audioChannels();
		int nbBins = spectrum.nbBins;
		if (shape == null || shape.nbChannels != nbChannels || shape.nbBins != nbBins) {
			shape = new FrequenciesData(nbChannels, nbBins);
			sum = Cmplx.newArray(nbChannels, nbBins);
			power = new float[nbBins];
			prefix = new double[nbBins + 1];
		}
		spectrum.fillSumByLayer(sum);

		float windowPower = 0f;
		for (float value : spectrum.windowing.getWindow()) {
			windowPower += value * value;
		}
		// Example: 2049 bins at 44100 Hz are 10.8 Hz apart, so 200 Hz spans 19 bins.
		double binWidth = AudioConfig.getSampleRate() / (2.0 * (nbBins - 1));
		int half = Math.max(1, (int) (HALF_BAND / binWidth + 0.5));
		// The decay is given per audio block; a hop of half a block decays by the square root.
		int hop = spectrum.getNbFrames() / spectrum.windowing.getOverlapping().intValue();
		float decay = (float) (1.0 - Math.pow(1.0 - inDecayFreq.read(),
				(double) hop / AudioConfig.blockSize()));

		for (int chan = 0; chan < nbChannels; chan++) {
			for (int i = 0; i < nbBins; i++) {
				power[i] = sum[chan][i].powerMag() / windowPower;
			}
			average(half);
			average(half);
			float[] envelope = shape.data[chan];
			for (int i = 0; i < nbBins; i++) {
				float value = (float) Math.sqrt(power[i]);
				if (value > envelope[i]) {
					envelope[i] = value;
				} else {
					envelope[i] += (value - envelope[i]) * decay;
				}
			}
		}
		outShape.write(shape);
	}

	// utilities

	/**
	 * Replaces each power by the mean over half bins on either side (fewer at the ends).
	 */
	private void average(int half) {
		int nbBins = power.length;
		for (int i = 0; i < nbBins; i++) {
			prefix[i + 1] = prefix[i] + power[i];
		}
		for (int i = 0; i < nbBins; i++) {
			int from = Math.max(0, i - half);
			int to = Math.min(nbBins, i + half + 1);
			power[i] = (float) ((prefix[to] - prefix[from]) / (to - from));
		}
	}
}
