/*
 * A macro that turns a sharp spectrum back into a wave by chaining a private layer-summing part
 * into a SpectrumToWave macro. The sharp spectrum enters LayerSum, whose plain spectrum feeds
 * SpectrumToWave's spectrum input, and the wave leaves by SpectrumToWave's audio output. getParts
 * lists the parts flat, and createInternalConnections wires LayerSum to the inner macro before
 * letting that macro wire its own parts.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Convert sharp (layered) spectrum audio into wave audio: the layers of each channel are summed
 * and the sum is resynthesised by SpectrumToWave, so an unchanged sharp spectrum gives back the
 * wave delayed by block size minus shift.
 */
public class SharpToWave extends MacroBouncelet {

	private final LayerSum layerSum = new LayerSum();
	private final SpectrumToWave spectrum2wave = new SpectrumToWave();

	/**
	 * Same port object as the summing part's input, so whatever connects to the macro input
	 * connects straight to that part.
	 */
	public final InSpectrum inSpectrum = layerSum.inSpectrum;
	public final OutAudio outAudio = spectrum2wave.outAudio();

	public SharpToWave() {
		super("audio.convert.format.sharp2wave", "Convert sharp audio spectrum to audio wave");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public Bouncelet[] getParts() {
		// The result holds the summing part at index 0 and then each part of the inner macro, so
		// an inner macro of n parts gives n + 1 parts.
		Bouncelet[] parts = spectrum2wave.getParts();
		Bouncelet[] result = new Bouncelet[parts.length + 1];
		result[0] = layerSum;
		System.arraycopy(parts, 0, result, 1, parts.length);
		return result;
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(layerSum.outSpectrum, spectrum2wave.inSpectrum());
		// Only the inner macro's parts are listed, not the macro itself, so its own wiring has to
		// be requested here as well.
		spectrum2wave.createInternalConnections(connector);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { inSpectrum };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { outAudio };
	}

	/**
	 * Sums the layers of each audio channel into a plain spectrum.
	 */
	private static class LayerSum extends Bouncelet {

		public InSpectrum inSpectrum = new InSpectrum("in", "Sharp audio spectrum");
		public OutSpectrum outSpectrum = new OutSpectrum("out", "Plain audio spectrum");

		LayerSum() {
			super("audio.convert.format.layerSum", "Sum the layers of a sharp spectrum");
		}

		@Override
		public void cycle() {
			SpectrumData sharp = inSpectrum.read();
			// One layer and no mode, because the output is a plain spectrum with one row per audio
			// channel.
			outSpectrum.prepare(sharp.audioChannels(), sharp.nbBins, 1, null, sharp.windowing);
			SpectrumData plain = outSpectrum.get();
			plain.windowing = sharp.windowing;
			// Writes into plain.data, for each audio channel, the sum of its layers bin by bin.
			sharp.fillSumByLayer(plain.data);
		}
	}
}
