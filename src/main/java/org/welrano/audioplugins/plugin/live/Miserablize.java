/*
 * Plugin that blends the dry input with the library Miserablize effect. A pipe fans the input out
 * to the effect and to a dry volume, the effect feeds a wet volume, and an unnormalized mixer sums
 * both. One Strength parameter replaces the two volume controls and sets them as an equal-power
 * split. The tail is reported as one second of samples.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.WavePipe;
import org.welrano.decklight.ports.InDouble;

public class Miserablize extends PitchTechPlugin {


	public Miserablize(long wrapper) {
		super(wrapper, "P£ms", 0, false);
	}
	
	@Override
	public String getName() {
		return "Miserablize";
	}
	
	@Override
	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p32.forSampleRate();
	}
	
	public int getGetTailSize() {
		// One second of audio, e.g. 48000 samples at 48 kHz.
		return AudioConfig.getSampleRate();
	}
	
	private org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Miserablize miserablize;
	private Volume dryVolume;
	private Volume wetVolume;
	
	@Override
	protected void createProcessingGraph(SimpleEngine engine) {

		WavePipe pipe = new WavePipe();
		miserablize = new org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Miserablize();
		
		dryVolume = new Volume("Dry Level", 0.5, 0, 1);
		wetVolume = new Volume("Wet Level", 0.5, 0, 1);
		
		Mixer mixer = new Mixer();
		
		engine.addBouncelets(pipe, miserablize, dryVolume, wetVolume, mixer);
		
		engine.connect(pipe.outAudio, miserablize.inAudio());
		engine.connect(pipe.outAudio, dryVolume.inAudio);
		engine.connect(miserablize.outAudio(), wetVolume.inAudio);
		engine.connect(dryVolume.outAudio, mixer.inAudio0);
		engine.connect(wetVolume.outAudio, mixer.inAudio1);
		
		mixer.inNormalized.write(false);
		
		// The effect is set to the same 32-sample block and channel count the plugin runs with.
		miserablize.setAudioBlockType(getPreferredBlockSize(), getNbChans());
		
		engine.setInOut(pipe.inAudio, mixer.outAudio);
	}

	
	@Override
	protected void registerParameters() {
		// Only the combined Strength control is exposed; the two Volume ports are not registered
		// on their own.
		addParameter(new InStrength());
	}
	
	
	/**
	 * Custom parameter driving both the dry and the wet levels
	 */
	private class InStrength extends InDouble {
		
		public InStrength() {
			super("Strength", "Strength", 0.5, 0, 1);
		}
		
		@Override
		public void write(Double data) {
			// The parameter keeps its own value first; then both volumes follow it, which needs
			// dryVolume and wetVolume to have been built already.
			super.write(data);
			double strength = data;
			// Equal-power split: dry² + wet² = (1 - s) + s = 1, e.g. s = 0.5 gives 0.707 for each.
			double dry = 1 - strength;
			dryVolume.inVolume.write(Math.sqrt(dry));
			// Example: s = 0.8 gives dry sqrt(0.2) ≈ 0.447 and wet sqrt(0.8) ≈ 0.894.
			wetVolume.inVolume.write(Math.sqrt(strength));
		}
	}
}
