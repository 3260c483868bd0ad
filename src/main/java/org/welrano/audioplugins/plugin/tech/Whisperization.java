/*
 * Builds a processing graph that replaces the input's sound with white noise shaped by the input's
 * spectrum. The input audio is converted to a spectrum that feeds the Formants bouncelet. Its
 * shape output drives a Shaper applied to the spectrum of multichannel noise, and the shaped
 * spectrum is converted back to audio as the output. The Strength parameter sets the Formants
 * decay frequency through 0.1 / (strength + 0.1). The quality mode, stored by setMode, chooses
 * between plain spectrum converters and the sharp converters with FakeLayers, and it is read only
 * while the graph is being built.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.FakeLayers;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Shaper;
import org.welrano.decklight.bouncelets.audio.synth.wave.WhiteNoise;
import org.welrano.decklight.bouncelets.signal.Add;
import org.welrano.decklight.bouncelets.signal.Div;

public class Whisperization extends PitchTechPlugin {
	private static final int NB_QUALITIES = 3;
	private static final int MAX_LATENCY = 8928;
	private org.welrano.decklight.bouncelets.signal.values.Double strength;
	/**
	 * Quality mode from 0 to NB_QUALITIES - 1: 0 selects the plain spectrum path, 1 selects
	 * HqxMode.DOUBLE_LOW and 2 selects HqxMode.TRIPLE_HIGH.
	 */
	private int quality;
	
	public Whisperization(long wrapper) {
		super(wrapper, "P#xw", MAX_LATENCY, true);
	}

	@Override
	public String getName() {
		return "Whisperization";
	}
	
	@Override
	protected void init() {
		quality = 0;
	}
	
	@Override
	protected boolean setMode(int paramIndex, int mode) {
		if (mode != quality) {
			// Returns true only on an actual change, so setting the current mode again reports
			// nothing new.
			quality = mode;
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		// Created here and read by registerParameters, so the graph must be built before
		// parameters are registered or strength is still null.
		this.strength = new org.welrano.decklight.bouncelets.signal.values.Double("Strength", "Strength", 0.5, 0, 1);
		
		var add = new Add();
		var div = new Div();
		engine.addBouncelets(strength, add, div);

		// Together with the next three lines this computes 0.1 / (strength + 0.1). Strength 0
		// gives 1, the default 0.5 gives about 0.167 and 1 gives about 0.091, so a higher strength
		// lowers the decay frequency; the +0.1 also keeps the divisor above zero.
		engine.connect(strength.outDouble, add.inValue1);
		add.inValue2.write(0.1);
		engine.connect(add.outResult, div.inValue2);
		div.inValue1.write(0.1);
		
		var whiteNoise = new WhiteNoise();
		var toStereo = new ToMulti();
		engine.addBouncelets(whiteNoise, toStereo);
		engine.connect(whiteNoise.outAudio, toStereo.inAudio);
		// Copies the mono noise to as many channels as the plugin has.
		toStereo.inChannels.write(getNbChans());
		
		if (quality == 0) {
			var wave2spectrumW = new WaveToSpectrum();
			var wave2spectrumS = new WaveToSpectrum();
			var formants = new Formants();
			var shaper = new Shaper();
			var spectrum2wave = new SpectrumToWave();
			engine.addBouncelets(wave2spectrumW, wave2spectrumS, formants, shaper, spectrum2wave);
			
			engine.connect(div.outResult, formants.inDecayFreq);
			engine.connect(toStereo.outAudio, wave2spectrumW.inAudio());
			engine.connect(wave2spectrumW.outSpectrum(), shaper.inSpectrum);
			engine.connect(wave2spectrumS.outSpectrum(), formants.inSpectrum);
			engine.connect(formants.outShape, shaper.inShape);
			engine.connect(shaper.outSpectrum, spectrum2wave.inSpectrum());
			
			// The plugin's own input enters the analysis converter that feeds Formants, not the
			// noise path.
			engine.setInOut(wave2spectrumS.inAudio(), spectrum2wave.outAudio());
		} else {
			var wave2spectrumW = new WaveToSpectrum();
			var fakeLayers = new FakeLayers();
			var wave2sharpS = new WaveToSharp();
			var formants = new Formants();
			var shaper = new Shaper();
			var sharp2wave = new SharpToWave();
			engine.addBouncelets(wave2spectrumW, fakeLayers, wave2sharpS, formants, shaper, sharp2wave);
			
			engine.connect(div.outResult, formants.inDecayFreq);
			engine.connect(toStereo.outAudio, wave2spectrumW.inAudio());
			engine.connect(wave2spectrumW.outSpectrum(), fakeLayers.inAudio);
			engine.connect(fakeLayers.outAudio, shaper.inSpectrum);
			engine.connect(wave2sharpS.getOutSpectrum(), formants.inSpectrum);
			engine.connect(formants.outShape, shaper.inShape);
			engine.connect(shaper.outSpectrum, sharp2wave.inSpectrum);
			
			engine.setInOut(wave2sharpS.getInAudio(), sharp2wave.outAudio);
			// Only qualities 1 and 2 reach this branch, so anything other than 1 uses TRIPLE_HIGH.
			var mode = quality == 1 ? HqxMode.DOUBLE_LOW : HqxMode.TRIPLE_HIGH;
			var info = mode.getInfo();
			// The noise converter's window is the mode's block size and its overlap is blockSize /
			// shiftSize; a block of 1024 with a shift of 256 would give an overlap of 4.
			wave2spectrumW.inWindowSize().write(PowerOf2.fromInt(info.blockSize));
			wave2spectrumW.inOverlap().write(PowerOf2.fromInt(info.blockSize / info.shiftSize));
			wave2sharpS.getInMode().write(mode);
			fakeLayers.inMode.write(mode);
		}
	}

	@Override
	protected void registerParameters() {
		super.addParameter(strength.inDouble);
		// Registers the quality as a mode parameter with NB_QUALITIES choices, starting from the
		// current quality.
		super.addModeParameter("Quality", quality, NB_QUALITIES);
	}
}
