package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Keeps the magnitude of every bin and gives each block the same phases, those of a pulse in the
 * middle of the block. The blocks then repeat at the hop rate, which becomes the steady pitch of
 * the voice.
 */
public class Robotizer extends Bouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	public Robotizer() {
		super("audio.effect.spectrum.tone.robotizer", "Give the voice the steady pitch of a robot");
	}

	@Override
	public void cycle() {
		SpectrumData input = inAudio.read();
		outAudio.prepare(input.nbChannels, input.nbBins, input.nbLayers, input.hqxMode,
				input.windowing);
		SpectrumData output = outAudio.get();
		output.windowing = input.windowing;
		for (int chan = 0; chan < input.nbChannels; chan++) {
			Cmplx[] source = input.data[chan];
			Cmplx[] target = output.data[chan];
			// A pulse in the middle of the block has the phase pi times the bin index.
			for (int i = 0; i < input.nbBins; i++) {
				float mag = source[i].mag();
				target[i].set(i % 2 == 0 ? mag : -mag, 0f);
			}
		}
	}
}
