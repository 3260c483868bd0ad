/*
 * Separates audio into stable and unstable parts with a ShitExtract bouncelet inside an
 * IncarnatedBouncelet, scales each part by its own Volume and sums them in a Mixer with
 * normalization off. The graph has a single fixed form with no Quality mode, and only the two
 * levels are exposed as parameters.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.ShitExtract;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.macro.IncarnatedBouncelet;

/** Stable + Unstable */
public class StableUnstable
extends PitchTechPlugin
{
    private ShitExtract shitx;
    private Volume stableVolume;
    private Volume unstableVolume;

    public StableUnstable(long wrapper)
    {
        super(wrapper, "P#su", 1920, false);
    }

    @Override
    public String getName()
    {
        return "Stable + Unstable";
    }

    @Override
    public PowerOf2 getPreferredBlockSize()
    {
        return PowerOf2.p128.forSampleRate();
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine)
    {
        // Stable / unstable separation
        shitx= new ShitExtract();

        // Output levels
        stableVolume= new Volume("Stable Level", 1d);
        unstableVolume= new Volume("Unstable Level", 0d);
        Mixer mixer= new Mixer();

        IncarnatedBouncelet incarnation= new IncarnatedBouncelet(shitx, PowerOf2.p2048.forSampleRate(), WindowType.Hann, WindowType.Hann, PowerOf2.p16);

        engine.addBouncelets(incarnation, stableVolume, unstableVolume, mixer);

        // Incarnation output 1 is the stable part and output 0 the unstable part; swapping them
        // would swap what the two level controls act on.
        engine.connect(incarnation.getOutAudio(1), stableVolume.inAudio);
        engine.connect(incarnation.getOutAudio(0), unstableVolume.inAudio);

        engine.connect(stableVolume.outAudio, mixer.inAudio0);
        engine.connect(unstableVolume.outAudio, mixer.inAudio1);

        // The separation threshold is fixed at 0.025 here and is not registered as a parameter, so
        // it cannot be changed from the parameter list.
        shitx.inThreshold.write(0.025);
        mixer.inNormalized.write(false);

        engine.setInOut(incarnation.getInAudio(0), mixer.outAudio);
    }

    @Override
    protected void registerParameters()
    {
        addParameter(stableVolume.inVolume);
        addParameter(unstableVolume.inVolume);
    }
}
