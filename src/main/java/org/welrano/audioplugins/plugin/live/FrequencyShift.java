package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;

/**
 * This plugin shifts the frequencies of the input signal
 * up or down by a constant number of hertz.
 */
public class FrequencyShift extends PitchTechPlugin {

	private Detune detune;
	
	public FrequencyShift(long wrapper) {
		super(wrapper, "P£fs", 0, false);
	}

	@Override
	public String getName() {
		return "Frequency Shift";
	}

	@Override
	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p32.forSampleRate();
	}
	
	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		// Detune's first audio input and output become the plugin's input and output.
		detune = new Detune();
		engine.buildFromSingleBouncelet(detune);
	}

	@Override
	protected void registerParameters() {
		super.addParameter(detune.inShift);
		super.addParameter(detune.inFilter);
	}
	
}
