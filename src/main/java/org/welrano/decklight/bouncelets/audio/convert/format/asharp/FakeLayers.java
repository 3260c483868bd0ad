package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

/**
 * Puts a plain spectrum into the layout of a sharp mode: each layer gets an equal share, so the
 * layers sum to the plain spectrum. The plain spectrum should use the mode's block and shift.
 */
public class FakeLayers extends Bouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Plain audio spectrum");
	public InputPort<HqxMode> inMode = new InputPort<HqxMode>(true, HqxMode.class, "mode",
			"Sharp spectrum mode", HqxMode.DOUBLE_LOW);
	public OutSpectrum outAudio = new OutSpectrum("out", "Sharp audio spectrum");

	public FakeLayers() {
		super("audio.convert.format.fakeLayers", "Convert audio spectrum to sharp audio spectrum");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		SpectrumData plain = inAudio.read();
		HqxMode mode = inMode.peek();
		int nbLayers = mode.getNbLayers();
		outAudio.prepare(plain.nbChannels * nbLayers, plain.nbBins, nbLayers, mode,
				plain.windowing);
		SpectrumData sharp = outAudio.get();
		sharp.windowing = plain.windowing;
		float share = 1f / nbLayers;
		for (int chan = 0; chan < plain.nbChannels; chan++) {
			for (int layer = 0; layer < nbLayers; layer++) {
				for (int i = 0; i < plain.nbBins; i++) {
					sharp.data[nbLayers * chan + layer][i].set(plain.data[chan][i]);
					sharp.data[nbLayers * chan + layer][i].mul(share);
				}
			}
		}
	}
}
