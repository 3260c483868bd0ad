/*
 * Wraps one Sledgehammer filter bouncelet as the engine's whole graph and exposes its low cut,
 * high cut, boost and retain inputs as plugin parameters. registerParameters reads the field set
 * by createProcessingGraph, so the graph must be built first.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;

/**
 * @see org.welrano.decklight.bouncelets.audio.effect.wave.filter.Sledgehammer
 */
public class Sledgehammer extends PitchTechPlugin {
    
    private org.welrano.decklight.bouncelets.audio.effect.wave.filter.Sledgehammer sledgehammer ;
    
    public Sledgehammer(long wrapper) {
        super(wrapper, "P£sh", 0, false);
    }

    @Override
    public String getName() {
        return "Sledgehammer";
    }
    
    @Override
    public PowerOf2 getPreferredBlockSize() {
        return PowerOf2.p32.forSampleRate();
    }
    
    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        // Each call makes a new bouncelet and drops the reference to any earlier one.
        sledgehammer  = new  org.welrano.decklight.bouncelets.audio.effect.wave.filter.Sledgehammer();
        engine.buildFromSingleBouncelet(sledgehammer);
    }

    @Override
    protected void registerParameters() {
        super.addParameter(sledgehammer.inLowCut);
        super.addParameter(sledgehammer.inHighCut);
        super.addParameter(sledgehammer.inBoost);
        super.addParameter(sledgehammer.inRetain);
        
    }
}
