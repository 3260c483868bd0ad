/*
 * Exposes a ring modulation bouncelet as a plugin with one parameter, its own InShift port. Every
 * write to that port is also passed to the bouncelet's shift input, so the plugin's stored value
 * and the effect stay in step.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * @see org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation
 */
public class RingModulation extends PitchTechPlugin {
    
    private org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation ring ;

    public RingModulation(long wrapper) {
        super(wrapper, "P£rm", 0, false);
    }

    @Override
    public String getName() {
        return "Ring Modulation";
    }

    @Override
    public PowerOf2 getPreferredBlockSize() {
        return PowerOf2.p32.forSampleRate();
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        ring  = new  org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation();
        engine.buildFromSingleBouncelet(ring);
    }

    @Override
    protected void registerParameters() {
        addParameter(new InShift());
    }

    /**
     * A write to this port goes through the ring field, so it only works after
     * createProcessingGraph has set that field.
     */
    private class InShift extends InDouble {

        public InShift() {
            super("RM Frequency","RM Frequency",100D,0.5D,1000D);
            setScaleType(ScaleType.CUBEROOT);
        }

        @Override
        public void write(Double data) {
            // Stores the value in this port first, then pushes the same value to the bouncelet's
            // inShift, so both hold the same number.
            super.write(data);
            ring.inShift.write(data);
        }
        

    }

    
}
