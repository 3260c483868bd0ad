/*
 * Splits incoming audio into a melody part and a noise part with a SinNoise3 bouncelet, scales
 * each part by its own Volume and sums both in a Mixer to form the plugin output. The quality
 * field, changed through setMode, decides how SinNoise3 is hosted when createProcessingGraph
 * builds the graph. Quality 0 wraps it whole in an IncarnatedBouncelet, and any other value places
 * it between a WaveToSharp converter and two SharpToWave converters. A Noise Bias value is added
 * to the default threshold of SinNoise3 and drives its threshold input. registerParameters reads
 * fields that only createProcessingGraph assigns, so it must run after the graph is built.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise3;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.signal.Add;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/** Melody + Noise */
public class SinNoise
extends PitchTechPlugin
{
    /**
     * Count passed to addModeParameter for the Quality choice; createProcessingGraph handles 0 and
     * 1 and treats any other value like 2.
     */
    private static final int NB_QUALITIES = 3;

    private static final int MAX_LATENCY = 16864;

    private int quality;
    private SinNoise3 sinNoise;
    private Volume melodyVolume;
    private Volume noiseVolume;
    private org.welrano.decklight.bouncelets.signal.values.Double bias;

    public SinNoise(long wrapper)
    {
        super(wrapper, "P#sn", MAX_LATENCY, true);
    }

    @Override
    public String getName()
    {
        return "Sinuses + Noise";
    }

    @Override
    protected void init()
    {
        quality= 0;
    }

    /**
     * Stores the new quality and returns true only when it differs from the current one; the value
     * is read the next time createProcessingGraph runs.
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
        // Signal modifier & its parameters
        bias= new org.welrano.decklight.bouncelets.signal.values.Double("Noise Bias", "Noise Bias", 0d, -10d, 10d);
        // Sums the bias with the default threshold of SinNoise3, so a bias of 0 leaves the
        // threshold at its default and a bias of 2 raises it by 2.
        Add add= new Add();
        engine.addBouncelets(bias, add);

        // Melody / noise separation
        sinNoise= new SinNoise3();

        // Output levels
        melodyVolume= new Volume("Melody Level", 0d);
        noiseVolume= new Volume("Noise Level", 1d);

        InAudio input;
        OutAudio outNoise;
        OutAudio outMelody;
        // Both branches set input, outNoise and outMelody, which the shared mixing code below
        // connects; in the incarnated form output 0 carries melody and output 1 noise.
        if (quality==0) {
            // Do it all in one bouncelet
            IncarnatedBouncelet incarnation= new IncarnatedBouncelet(sinNoise, PowerOf2.p8192.forSampleRate());
            engine.addBouncelet(incarnation);
            input= incarnation.getInAudio(0);
            outNoise= incarnation.getOutAudio(1);
            outMelody= incarnation.getOutAudio(0);
        }
        else {
            // Format conversions
            engine.addBouncelet(sinNoise);

            WaveToSharp wave2sharp= new WaveToSharp();
            engine.addBouncelet(wave2sharp);

            SharpToWave sharp2waveB= new SharpToWave();
            SharpToWave sharp2waveM= new SharpToWave();
            engine.addBouncelets(sharp2waveB, sharp2waveM);

            engine.connect(wave2sharp.getOutSpectrum(), sinNoise.inAudio);
            engine.connect(sinNoise.outMelody, sharp2waveM.inSpectrum);
            engine.connect(sinNoise.outNoise, sharp2waveB.inSpectrum);

            input= wave2sharp.getInAudio();
            outNoise= sharp2waveB.outAudio;
            outMelody= sharp2waveM.outAudio;

            InputPort<HqxMode> inMode= wave2sharp.getInMode();
            // Quality 1 uses DOUBLE_LOW_LARGE; 2, or any other nonzero value, falls to
            // TRIPLE_HIGH_LARGE.
            if (quality==1) {
                inMode.write(HqxMode.DOUBLE_LOW_LARGE);
            } else {
                inMode.write(HqxMode.TRIPLE_HIGH_LARGE);
            }
        }
        engine.connect(bias.outDouble, add.inValue1);
        // The default is written once as a constant operand, so the threshold port receives that
        // default plus the current bias.
        add.inValue2.write(sinNoise.inThreshold.getDefaultValue());
        engine.connect(add.outResult, sinNoise.inThreshold);

        Mixer mixer= new Mixer();

        engine.addBouncelets(melodyVolume, noiseVolume, mixer);
        engine.connect(outNoise, noiseVolume.inAudio);
        engine.connect(outMelody, melodyVolume.inAudio);
        engine.connect(noiseVolume.outAudio, mixer.inAudio0);
        engine.connect(melodyVolume.outAudio, mixer.inAudio1);
        // Noise goes to mixer input 0 and melody to input 1, with normalization switched off for
        // this sum.
        mixer.inNormalized.write(false);

        engine.setInOut(input, mixer.outAudio);
    }

    @Override
    protected void registerParameters()
    {
        super.addParameter(melodyVolume.inVolume);
        super.addParameter(noiseVolume.inVolume);
        super.addModeParameter("Quality", quality, NB_QUALITIES);
        super.addParameter(bias.inDouble);
    }
}
