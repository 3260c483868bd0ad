/*
 * Live plugin that uses the library flanger bouncelet as its whole processing graph and exposes
 * its rate, depth, skew and strength inputs as plugin parameters.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;

public class Flanger extends PitchTechPlugin {

	public Flanger(long wrapper) {
		super(wrapper, "P£fl", 0, false);
	}

	@Override
	protected String getName() {
		return "Flanger";
	}
	
	/**
	 * Set in createProcessingGraph, which must run before registerParameters reads its ports.
	 */
	private org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger flanger;

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		flanger = new org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger();
		engine.buildFromSingleBouncelet(flanger);
	}
	
	@Override
	protected void registerParameters() {
		super.addParameter(flanger.inRate);
		super.addParameter(flanger.inDepth);
		super.addParameter(flanger.inSkew);
		super.addParameter(flanger.inStrength);
	}
}
