/*
 * Splits audio into a smooth part and a rough part with a Smooth bouncelet wrapped in an
 * IncarnatedBouncelet, scales each with its own Volume, and sums them in a Mixer with
 * normalization off. Output 0 of the incarnation feeds the smooth level and output 1 the rough
 * level, with initial levels of 1 and 0. registerParameters uses the fields set in
 * createProcessingGraph, so it depends on the graph being built first.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.Smooth;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.macro.IncarnatedBouncelet;

/** Smooth + Rough */
public class SmoothRough
extends PitchTechPlugin
{
    private Smooth smoother;

    private Volume smoothVolume;
    private Volume roughVolume;

    public SmoothRough(long wrapper)
    {
        super(wrapper, "P#sr", 768, false);
    }

    @Override
    public String getName()
    {
        return "Smooth + Rough";
    }

    @Override
    public PowerOf2 getPreferredBlockSize()
    {
        return PowerOf2.p256.forSampleRate();
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine)
    {
        smoother = new Smooth();
        smoothVolume= new Volume("Smooth Level", 1d);
        roughVolume= new Volume("Rough Level",   0d);
        Mixer mixer= new Mixer();

        // The incarnation is sized from p1024 at the current sample rate, separately from the p256
        // preferred block size.
        IncarnatedBouncelet incarnation= new IncarnatedBouncelet(smoother, PowerOf2.p1024.forSampleRate());

        engine.addBouncelets(incarnation, smoothVolume,roughVolume, mixer);

        engine.connect(incarnation.getOutAudio(0), smoothVolume.inAudio);
        engine.connect(incarnation.getOutAudio(1), roughVolume.inAudio);

        engine.connect(smoothVolume.outAudio, mixer.inAudio0);
        engine.connect(roughVolume.outAudio, mixer.inAudio1);
        mixer.inNormalized.write(false);
        
        engine.setInOut(incarnation.getInAudio(0), mixer.outAudio);
    }

    @Override
    protected void registerParameters()
    {
        super.addParameter(smoothVolume.inVolume);
        super.addParameter(roughVolume.inVolume);
        // The smoothing ratio is exposed straight from the Smooth bouncelet, next to the two
        // levels.
        super.addParameter(smoother.inRatio);
    }
}
