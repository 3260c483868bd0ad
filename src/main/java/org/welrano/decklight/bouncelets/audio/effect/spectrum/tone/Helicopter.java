package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Chops the sound as the blades of a rotor would: every block is weighted by a squared raised
 * cosine that repeats at the speed of the rotor.
 */
public class Helicopter extends Bouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inSpeed = new InDouble("speed", "Speed of the rotor [Hz]", 10, 1, 40);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	/**
	 * Position in the turn of the rotor, 0 to 1.
	 */
	private double turn;

	public Helicopter() {
		super("audio.effect.spectrum.tone.helicopter", "Chop the sound like a helicopter");
	}

	@Override
	protected void reset() {
		super.reset();
		turn = 0;
	}

	@Override
	public void cycle() {
		SpectrumData input = inAudio.read();
		outAudio.prepare(input.nbChannels, input.nbBins, input.nbLayers, input.hqxMode,
				input.windowing);
		SpectrumData output = outAudio.get();
		output.windowing = input.windowing;
		double raised = 0.5 + 0.5 * Math.cos(2 * Math.PI * turn);
		float gain = (float) (raised * raised);
		for (int chan = 0; chan < input.nbChannels; chan++) {
			Cmplx[] source = input.data[chan];
			Cmplx[] target = output.data[chan];
			for (int i = 0; i < input.nbBins; i++) {
				target[i].set(source[i]);
				target[i].mul(gain);
			}
		}
		int hop = input.getNbFrames() / input.windowing.getOverlapping().intValue();
		turn = (turn + inSpeed.read() * hop / AudioConfig.getSampleRate()) % 1.0;
	}
}
