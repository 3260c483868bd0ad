package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import java.util.Random;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

/**
 * Moves the sound away: every bin of every channel turns by its own fixed random angle, up to the
 * spread times half a turn. The block is smeared over its whole length and the channels drift
 * apart, the more so the longer the blocks.
 */
public class Distance extends Bouncelet {

	/**
	 * Custom leaves the settings as they are; the others set them all.
	 */
	public enum Presets {
		Custom(null, null, 0), //
		Light(PowerOf2.p2048, PowerOf2.p4, 0.25), //
		Medium(PowerOf2.p4096, PowerOf2.p4, 0.5), //
		Strong(PowerOf2.p8192, PowerOf2.p8, 0.75), //
		Extreme(PowerOf2.p16384, PowerOf2.p16, 1);

		private final PowerOf2 blockSize;
		private final PowerOf2 overlap;
		private final double spread;

		private Presets(PowerOf2 blockSize, PowerOf2 overlap, double spread) {
			this.blockSize = blockSize;
			this.overlap = overlap;
			this.spread = spread;
		}

		public void apply(Distance distance, PortValueSetter setter) {
			if (blockSize == null) {
				return;
			}
			setter.setAnalysisWindow(WindowType.Hann);
			setter.setSynthesisWindow(WindowType.Hann);
			setter.setBlockSize(blockSize.forSampleRate());
			setter.setOverlap(overlap);
			setter.setPortValue(distance.inSpread, spread);
		}
	}

	private static final long SEED = 17;

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inSpread = new InDouble("spread", "Spread of the phases", 0.5, 0, 1);
	/**
	 * The preset that set the other ports.
	 */
	public InputPort<Presets> inPresets = new InputPort<Presets>(true, Presets.class, "presets",
			"Presets", Presets.Custom);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	private Cmplx[][] turns;

	public Distance() {
		super("audio.effect.spectrum.tone.distance", "Make the sound distant and phasy");
	}

	@Override
	public void cycle() {
		SpectrumData input = inAudio.read();
		outAudio.prepare(input.nbChannels, input.nbBins, input.nbLayers, input.hqxMode,
				input.windowing);
		SpectrumData output = outAudio.get();
		output.windowing = input.windowing;
		if (turns == null || inSpread.isModified() || turns.length != input.nbChannels
				|| turns[0].length != input.nbBins) {
			createTurns(input.nbChannels, input.nbBins, inSpread.read());
		}
		for (int chan = 0; chan < input.nbChannels; chan++) {
			for (int i = 0; i < input.nbBins; i++) {
				output.data[chan][i].set(input.data[chan][i]);
				output.data[chan][i].mul(turns[chan][i]);
			}
		}
	}

	private void createTurns(int nbChannels, int nbBins, double spread) {
		Random random = new Random(SEED);
		turns = Cmplx.newArray(nbChannels, nbBins);
		for (int chan = 0; chan < nbChannels; chan++) {
			// DC and Nyquist stay real.
			for (int i = 1; i < nbBins - 1; i++) {
				turns[chan][i].set(1f, (float) (spread * Math.PI * (2 * random.nextDouble() - 1)));
				turns[chan][i].toCartesian();
			}
			turns[chan][0].set(1f, 0f);
			turns[chan][nbBins - 1].set(1f, 0f);
		}
	}
}
