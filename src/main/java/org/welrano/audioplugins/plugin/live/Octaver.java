/*
 * Live plugin that uses the library octaver as its whole processing graph, runs at a 32-sample
 * block for the sample rate, and exposes only its strength input.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;

public class Octaver extends PitchTechPlugin {

	
	public Octaver(long wrapper) {
		super(wrapper, "P£oc", 0, false);
	}
	
	@Override
	public String getName() {
		return "Octaver";
	}
	
	@Override
	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p32.forSampleRate();
	}
	
	/**
	 * Set in createProcessingGraph and read in registerParameters, so graph creation must come
	 * first.
	 */
	private org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver octaver;
	
	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		octaver = new org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver();
		engine.buildFromSingleBouncelet(octaver);
	}
	
	@Override
	protected void registerParameters() {
		super.addParameter(octaver.inStrength);
	}	
	
	
}
