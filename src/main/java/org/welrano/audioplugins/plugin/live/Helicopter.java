/*
 * Live plugin that runs the spectral helicopter effect inside an incarnation with a 32-sample
 * block for the sample rate, then passes its output through a DC blocker. The engine itself uses
 * an 8-sample block. Only the speed input is exposed.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.DCBlock;
import org.welrano.decklight.macro.IncarnatedBouncelet;

public class Helicopter extends PitchTechPlugin {

	public Helicopter(long wrapper) {
		super(wrapper, "P£hc", 24, false);
	}
	
	@Override
	public String getName() {
		return "Helicopter";
	}
	
	@Override
	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p8.forSampleRate();
	}
	
	
	private org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Helicopter helicopter;

	
	@Override
	protected void createProcessingGraph(SimpleEngine engine) {

		helicopter = new org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Helicopter();
		IncarnatedBouncelet incarnation = new IncarnatedBouncelet(helicopter, PowerOf2.p32.forSampleRate());
		
		DCBlock dcBlock = new DCBlock();

		// Both stages are added in one call, which commits once, before the connection between
		// them is made.
		engine.addBouncelets(incarnation, dcBlock);
		
		engine.connect(incarnation.getOutAudio(0), dcBlock.inAudio);
		
		// Audio enters at the incarnation's first input and leaves from the DC blocker; setInOut
		// wraps these with the source, block-size, optional delay and sink stages.
		engine.setInOut(incarnation.getInAudio(0), dcBlock.outAudio);
	}
	
	@Override
	protected void registerParameters() {
		super.addParameter(helicopter.inSpeed);
	}
}
