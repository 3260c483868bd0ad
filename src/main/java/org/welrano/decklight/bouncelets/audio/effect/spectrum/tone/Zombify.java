package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Bin i takes bin i times the degree of putrefaction, phase included: the voice sinks and turns
 * rough, for its phases still turn from block to block at the old frequencies. Such blocks partly
 * cancel each other where four of them overlap, about 6 dB, which the boost makes up for.
 */
public class Zombify extends Bouncelet {

	private static final float BOOST = 2f;

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inDegree = new InDouble("degree", "Degree of putrefaction", 1.7, 1, 2);
	public InBoolean inBoost = new InBoolean(false, "boost", "Raise the level", false);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	public Zombify() {
		super("audio.effect.spectrum.tone.zombify", "Make a voice sound like a zombie");
	}

	@Override
	public void cycle() {
		SpectrumData input = inAudio.read();
		double degree = inDegree.read();
		float gain = (inBoost.read() ? BOOST : 1f);
		outAudio.prepare(input.nbChannels, input.nbBins, input.nbLayers, input.hqxMode,
				input.windowing);
		SpectrumData output = outAudio.get();
		output.windowing = input.windowing;
		for (int chan = 0; chan < input.nbChannels; chan++) {
			Cmplx[] source = input.data[chan];
			Cmplx[] target = output.data[chan];
			for (int i = 0; i < input.nbBins; i++) {
				int from = (int) Math.round(i * degree);
				if (from < input.nbBins) {
					// The phase of a bin turns by pi from one bin to the next for a sound in the
					// middle of the block; the sign keeps the sound there.
					target[i].set(source[from]);
					target[i].mul((from - i) % 2 == 0 ? gain : -gain);
				} else {
					target[i].clear();
				}
			}
		}
	}
}
