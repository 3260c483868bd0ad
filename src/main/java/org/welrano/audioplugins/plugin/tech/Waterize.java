/*
 * Splits audio into a middle part and an extrema part with a Monster bouncelet, scales each by its
 * own Volume and sums them in a Mixer with normalization off. The quality field, set by setMode,
 * chooses at graph build time between two forms. Quality 0 wraps Monster in an IncarnatedBouncelet
 * sized from p2048, and any other value places it between a WaveToSharp converter and two
 * SharpToWave converters. Both forms fill the same three ports, input, outMiddle and outExtrema,
 * which the shared mixing code connects. registerParameters reads the monster and volume fields,
 * so it must run after createProcessingGraph.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.Monster;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/** Extrema + Middle */
public class Waterize
extends PitchTechPlugin
{
    private static final int NB_QUALITIES = 3;

    private static final int MAX_LATENCY = 8928;

    private int quality;

    private Monster monster;
    private Volume extremaVolume;
    private Volume middleVolume;

    public Waterize(long wrapper)
    {
        super(wrapper, "P#wt", MAX_LATENCY, true);
    }

    @Override
    public String getName()
    {
        return "Waterize";
    }

    @Override
    protected void init()
    {
        quality= 0;
    }

    /**
     * Returns true only when mode differs from the stored quality; the new value shapes the graph
     * the next time createProcessingGraph runs.
     */
    @Override
    protected boolean setMode(int paramIndex, int mode)
    {
        if (mode!=quality) {
            quality= mode;
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine)
    {
        // Extrema / middle separation
        monster= new Monster();

        // Output levels
        extremaVolume= new Volume("Extrema Level", 1d);
        middleVolume= new Volume("Middle Level", 0d);

        InAudio input;
        OutAudio outMiddle;
        OutAudio outExtrema;
        // In the incarnated form output 0 is the middle part and output 1 the extrema, matching
        // outAudio and outOther of Monster in the other branch.
        if (quality==0) {
            // Do it all in one bouncelet
            IncarnatedBouncelet incarnation= new IncarnatedBouncelet(monster, PowerOf2.p2048.forSampleRate());
            engine.addBouncelet(incarnation);
            input= incarnation.getInAudio(0);
            outMiddle= incarnation.getOutAudio(0);
            outExtrema= incarnation.getOutAudio(1);

        } else {
            // Format conversions
            engine.addBouncelet(monster);

            WaveToSharp wave2sharp= new WaveToSharp();
            engine.addBouncelet(wave2sharp);

            SharpToWave sharp2waveExtrema= new SharpToWave();
            SharpToWave sharp2waveMiddle= new SharpToWave();
            engine.addBouncelets(sharp2waveExtrema, sharp2waveMiddle);

            engine.connect(wave2sharp.getOutSpectrum(), monster.inAudio);
            engine.connect(monster.outAudio, sharp2waveMiddle.inSpectrum);
            engine.connect(monster.outOther, sharp2waveExtrema.inSpectrum);

            input= wave2sharp.getInAudio();
            outExtrema= sharp2waveExtrema.outAudio;
            outMiddle=  sharp2waveMiddle.outAudio;

            InputPort<HqxMode> inMode= wave2sharp.getInMode();
            // Quality 1 uses DOUBLE_LOW; 2 or any other nonzero value uses TRIPLE_HIGH.
            if (quality==1) {
                inMode.write(HqxMode.DOUBLE_LOW);
            } else {
                inMode.write(HqxMode.TRIPLE_HIGH);
            }
        }
        Mixer mixer= new Mixer();

        engine.addBouncelets(extremaVolume, middleVolume, mixer);
        engine.connect(outExtrema, extremaVolume.inAudio);
        engine.connect(outMiddle, middleVolume.inAudio);
        // Extrema go to mixer input 0 and middle to input 1; the initial levels are 1 for extrema
        // and 0 for middle.
        engine.connect(extremaVolume.outAudio, mixer.inAudio0);
        engine.connect(middleVolume.outAudio, mixer.inAudio1);
        mixer.inNormalized.write(false);

        engine.setInOut(input, mixer.outAudio);
    }

    @Override
    protected void registerParameters()
    {
        super.addParameter(extremaVolume.inVolume);
        super.addParameter(middleVolume.inVolume);
        // The loud and soft cut inputs of Monster are exposed as parameters, whichever branch
        // built the graph.
        super.addParameter(monster.inLoudCut);
        super.addParameter(monster.inSoftCut);
        super.addModeParameter("Quality", quality, NB_QUALITIES);
    }
}
