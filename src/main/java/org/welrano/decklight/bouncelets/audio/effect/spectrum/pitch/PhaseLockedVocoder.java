package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;

/**
 * Phase vocoder that moves the components of a spectrum to the frequencies its subclass gives,
 * for one or more voices, and mixes the voices. Each component keeps its magnitude and gets a
 * phase rotation that makes its phase advance at the new frequency from block to block.
 * LegacyFast moves each bin on its own, with the rotation the bin at its frequency had, so the
 * bins of one component turn together; LegacyNormal moves the bins around each peak together,
 * with the peak's shift and rotation (phase locking); LegacyHighQuality takes only peaks that
 * top two bins on each side, parts the regions at the lowest bin between peaks and places each
 * region at its exact fractional target. Sharp spectra are analysed from their layer sum and every
 * layer gets the same moves.
 */
public abstract class PhaseLockedVocoder extends Bouncelet {

	public enum Preset {
		LegacyFast, LegacyNormal, LegacyHighQuality
	}

	private static final double TWO_PI = 2 * Math.PI;

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	public InputPort<Preset> inPreset = new InputPort<Preset>(true, Preset.class, "preset",
			"Vocoder method", Preset.LegacyNormal);
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

	private Cmplx[][] sum;
	private float[][] lastPhase;
	/**
	 * [voice][channel][bin]: the rotation of the region each bin belonged to in the last block.
	 */
	private float[][][] rotation;
	private float[] magnitude;
	private float[] frequency;
	private int[] peakOf;
	private float[] peakRotation;
	/**
	 * Per peak: the shift of its region to the nearest bin of the target, and the complex factors
	 * (re, im) of the bins below, at and above it.
	 */
	private int[] peakShift;
	private float[][] peakFactors;

	protected PhaseLockedVocoder(String id, String description) {
		super(id, description);
	}

	/**
	 * Reads the settings for this block.
	 * 
	 * @return the number of voices
	 */
	protected abstract int voices();

	protected abstract float level(int voice);

	/**
	 * @return the frequency [Hz] a component at the given frequency [Hz] moves to in the voice
	 */
	protected abstract double target(int voice, double frequency);

	@Override
	protected void reset() {
		super.reset();
		lastPhase = null;
	}

	@Override
	public void cycle() {
		SpectrumData in = inSpectrum.read();
		Preset preset = inPreset.peek();
		int nbVoices = voices();
		int nbChannels = in.audioChannels();
		int nbBins = in.nbBins;
		outSpectrum.prepare(in.nbChannels, nbBins, in.nbLayers, in.hqxMode, in.windowing);
		SpectrumData out = outSpectrum.get();
		out.windowing = in.windowing;
		for (Cmplx[] channel : out.data) {
			for (Cmplx value : channel) {
				value.clear();
			}
		}
		if (lastPhase == null || sum.length != nbChannels || sum[0].length != nbBins
				|| rotation.length != nbVoices) {
			sum = Cmplx.newArray(nbChannels, nbBins);
			lastPhase = new float[nbChannels][nbBins];
			rotation = new float[nbVoices][nbChannels][nbBins];
			magnitude = new float[nbBins];
			frequency = new float[nbBins];
			peakOf = new int[nbBins];
			peakRotation = new float[nbBins];
			peakShift = new int[nbBins];
			peakFactors = new float[nbBins][6];
		}
		in.fillSumByLayer(sum);
		int size = (nbBins - 1) * 2;
		int overlap = in.windowing.getOverlapping().intValue();
		int hop = in.getNbFrames() / overlap;
		double binHz = AudioConfig.getSampleRate() / (double) size;
		for (int chan = 0; chan < nbChannels; chan++) {
			analyse(sum[chan], lastPhase[chan], hop, size);
			findPeaks(preset);
			for (int voice = 0; voice < nbVoices; voice++) {
				float level = level(voice);
				float[] rotations = rotation[voice][chan];
				for (int k = 0; k < nbBins; k++) {
					if (peakOf[k] == k) {
						double shift = target(voice, frequency[k] * binHz) / binHz - frequency[k];
						int from = (preset == Preset.LegacyFast
								? Math.max(0, Math.min(nbBins - 1, Math.round(frequency[k]))) : k);
						peakRotation[k] = (float) Math.IEEEremainder(
								rotations[from] + TWO_PI * hop * shift / size, TWO_PI);
						if (level != 0) {
							factor(k, shift, preset, overlap, level);
						}
					}
				}
				for (int k = 0; k < nbBins; k++) {
					int peak = peakOf[k];
					rotations[k] = peakRotation[peak];
					if (level != 0) {
						move(in, out, chan, k, peakShift[peak], peakFactors[peak]);
					}
				}
			}
		}
	}

	/**
	 * Fills magnitude and the true frequency [bins] of every bin from the phase advance since the
	 * last block.
	 */
	private void analyse(Cmplx[] spectrum, float[] phases, int hop, int size) {
		for (int k = 0; k < spectrum.length; k++) {
			float phase = spectrum[k].phi();
			double expected = TWO_PI * k * hop / size;
			double deviation = Math.IEEEremainder(phase - phases[k] - expected, TWO_PI);
			magnitude[k] = spectrum[k].mag();
			frequency[k] = (float) (k + deviation * size / (TWO_PI * hop));
			phases[k] = phase;
		}
	}

	/**
	 * Sets peakOf[k] to the peak bin whose region holds bin k; every bin is its own peak for
	 * LegacyFast.
	 */
	private void findPeaks(Preset preset) {
		int nbBins = magnitude.length;
		int reach = (preset == Preset.LegacyHighQuality ? 2 : 1);
		int last = -1;
		for (int k = 0; k < nbBins; k++) {
			boolean peak = true;
			if (preset != Preset.LegacyFast) {
				int to = Math.min(nbBins - 1, k + reach);
				for (int i = Math.max(0, k - reach); i <= to && peak; i++) {
					peak = (i < k ? magnitude[i] < magnitude[k] : magnitude[i] <= magnitude[k]);
				}
			}
			if (peak) {
				int border = (last < 0 ? 0 : (last + k + 1) / 2);
				if (preset == Preset.LegacyHighQuality && last >= 0) {
					for (int i = last + 1; i < k; i++) {
						if (magnitude[i] < magnitude[border]) {
							border = i;
						}
					}
				}
				for (int i = border; i < k; i++) {
					peakOf[i] = k;
				}
				peakOf[k] = k;
				last = k;
			} else {
				peakOf[k] = last;
			}
		}
	}

	/**
	 * Sets the shift and the factors of a peak: its level and rotation and, but for LegacyFast,
	 * the sign a window centred in the block gives every other bin, which keeps the regions in
	 * phase at the centre of the block. A fractional shift (LegacyHighQuality) is shared by the
	 * bins below, at and above the nearest one; the weights keep the level and, for Hann analysis
	 * and synthesis windows, leave no ripple at the hop rate after the overlap-add: the frequency
	 * response of a squared Hann window at 0 stays, those at plus and minus the overlap go to 0.
	 */
	private void factor(int peak, double shift, Preset preset, int overlap, float level) {
		peakShift[peak] = (int) Math.round(shift);
		double fraction = (preset == Preset.LegacyHighQuality ? shift - peakShift[peak] : 0);
		double[] weights = { 0, 1, 0 };
		if (fraction != 0) {
			double[][] m = new double[3][3];
			for (int j = 0; j < 3; j++) {
				m[0][j] = squaredHann(fraction + 1 - j);
				m[1][j] = squaredHann(fraction + 1 - j + overlap);
				m[2][j] = squaredHann(fraction + 1 - j - overlap);
			}
			double[] cofactor = { m[1][1] * m[2][2] - m[1][2] * m[2][1],
					m[1][2] * m[2][0] - m[1][0] * m[2][2], m[1][0] * m[2][1] - m[1][1] * m[2][0] };
			double det = m[0][0] * cofactor[0] + m[0][1] * cofactor[1] + m[0][2] * cofactor[2];
			for (int j = 0; j < 3; j++) {
				weights[j] = squaredHann(0) * cofactor[j] / det;
			}
		}
		double cos = level * Math.cos(peakRotation[peak]);
		double sin = level * Math.sin(peakRotation[peak]);
		for (int j = 0; j < 3; j++) {
			boolean odd = (preset != Preset.LegacyFast && (peakShift[peak] + j - 1) % 2 != 0);
			peakFactors[peak][2 * j] = (float) ((odd ? -weights[j] : weights[j]) * cos);
			peakFactors[peak][2 * j + 1] = (float) ((odd ? -weights[j] : weights[j]) * sin);
		}
	}

	/**
	 * Frequency response of a squared Hann window, x in bins.
	 */
	private static double squaredHann(double x) {
		return 3 / 8.0 * sinc(x) + (sinc(x - 1) + sinc(x + 1)) / 4
				+ (sinc(x - 2) + sinc(x + 2)) / 16;
	}

	private static double sinc(double x) {
		return (x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x));
	}

	/**
	 * Adds bin k of every layer of the channel, times the factors, below, at and above k + shift.
	 */
	private void move(SpectrumData in, SpectrumData out, int chan, int k, int shift,
			float[] factors) {
		for (int j = 0; j < 3; j++) {
			int to = k + shift + j - 1;
			float re = factors[2 * j];
			float im = factors[2 * j + 1];
			if (to < 0 || to >= in.nbBins || (re == 0 && im == 0)) {
				continue;
			}
			for (int layer = 0; layer < in.nbLayers; layer++) {
				Cmplx source = in.data[in.nbLayers * chan + layer][k];
				Cmplx dest = out.data[in.nbLayers * chan + layer][to];
				dest.re += source.re * re - source.im * im;
				dest.im += source.re * im + source.im * re;
			}
		}
	}
}
