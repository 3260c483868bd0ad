/*
 * Wraps one pitch-shift rollers bouncelet as a plugin. createProcessingGraph makes it the engine's
 * whole graph, and registerParameters then exposes three of its inputs.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;

/**
 * @see org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers
 */
public class PitchShiftRollers extends PitchTechPlugin {
    
    /**
     * Set only in createProcessingGraph and read by registerParameters, so the graph must be built
     * before parameters are registered.
     */
    private org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers rollers ;

    public PitchShiftRollers(long wrapper) {
        super(wrapper, "P£rl", 0, false);
    }

    @Override
    protected String getName() {
        return "Pitch Shift Rollers";
    }

    @Override
    public PowerOf2 getPreferredBlockSize() {
        return PowerOf2.p32.forSampleRate();
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        // Each call makes a new instance and drops the reference to any earlier one.
        rollers  = new  org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers();
        engine.buildFromSingleBouncelet(rollers);
    }

    @Override
    protected void registerParameters() {
        super.addParameter(rollers.inRatio);
        super.addParameter(rollers.inQuality);
        super.addParameter(rollers.inMinBandWidth);
    }
}
