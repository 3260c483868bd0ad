/*
 * Builds a stereo-to-quad front end that depends on the quality setting, then splits the four
 * channels and rebuilds stereo from two paths with their own levels. init resets quality, setMode
 * changes it, createProcessingGraph reads it to choose the front end, and registerParameters reads
 * it to report the current mode. Channels 0 and 1 are merged as the sides. Channels 2 and 3 each
 * pass through a ToMulti and are mixed into the center path. With the default levels, center 0 and
 * sides 1, only the sides reach the output.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.channels.MergeChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.SplitChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.StereoToQuad;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/**
 * Splits a stereo signal into quad channels and mixes the sides and the
 * center at separate levels. It uses spectral processing which causes the
 * sound to be delayed.
 *
 */
public class CenterExtract extends PitchTechPlugin {

    /**
     * Quality runs from 0 to 2, and the graph treats any value of 2 or more like 2.
     */
    private static final int NB_QUALITIES = 3;
    private static final int MAX_LATENCY = 8928;
    private StereoToQuad stereo2quad;
    private Volume centerVolume;
    private Volume sidesVolume;
    private int quality;

    public CenterExtract(long wrapper) {
        super(wrapper, "P#ce", MAX_LATENCY, true);
    }

    @Override
    public String getName() {
        return "Center Extractor";
    }

    @Override
    protected void init() {
        quality = 0;
    }

    @Override
    protected boolean setMode(int paramIndex, int mode) {
        // Returns true only when the requested mode differs from the stored one, so asking for the
        // current quality again reports no change.
        if (mode != quality) {
            quality = mode;
            return true;
        }
        return false;
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        InAudio input;
        OutAudio output;

        // Quality 0 wraps StereoToQuad in an IncarnatedBouncelet with a p4096 block. Higher
        // qualities run it between WaveToSharp and SharpToWave instead.
        if (quality == 0) {
            stereo2quad = new StereoToQuad();
            IncarnatedBouncelet incarnation = new IncarnatedBouncelet(stereo2quad, PowerOf2.p4096.forSampleRate());
            engine.addBouncelet(incarnation);
            input = incarnation.getInAudio(0);
            output = incarnation.getOutAudio(0);
        } else {
            final WaveToSharp wave2sharp = new WaveToSharp();
            stereo2quad = new StereoToQuad();
            final SharpToWave sharp2wave = new SharpToWave();
            engine.addBouncelets(wave2sharp, stereo2quad, sharp2wave);
            engine.connect(wave2sharp.getOutSpectrum(), stereo2quad.inAudio);
            engine.connect(stereo2quad.outAudio, sharp2wave.inSpectrum);
            input = wave2sharp.getInAudio();
            output = sharp2wave.outAudio;
            final InputPort<HqxMode> inMode = wave2sharp.getInMode();
            if (quality == 1) {
                inMode.write(HqxMode.DOUBLE_LOW);
            } else if (quality >= 2) {
                inMode.write(HqxMode.TRIPLE_HIGH);
            }
        }
        // Both branches assign stereo2quad, so this write and the later registration of inStrength
        // work for every quality.
        stereo2quad.inSurround.write(Boolean.TRUE);
        SplitChannels splitChannels = new SplitChannels();
        MergeChannels mergeSides = new MergeChannels();
        ToMulti dupCenter = new ToMulti();
        ToMulti dupSurround = new ToMulti();
        Mixer mixCenter = new Mixer();
        centerVolume = new Volume("Center Level", 0D);
        sidesVolume = new Volume("Sides Level", 1D);
        Mixer mixer = new Mixer();

        engine.addBouncelets(splitChannels, mergeSides, dupCenter, dupSurround, mixCenter, centerVolume, sidesVolume, mixer);

        engine.connect(output, splitChannels.inAudio);
        engine.connect(splitChannels.outAudio0, mergeSides.inAudio0);     // front/left
        engine.connect(splitChannels.outAudio1, mergeSides.inAudio1);     // front/right
        engine.connect(splitChannels.outAudio2, dupCenter.inAudio);       // center
        engine.connect(splitChannels.outAudio3, dupSurround.inAudio);     // surround
        engine.connect(dupCenter.outAudio, mixCenter.inAudio0);
        engine.connect(dupSurround.outAudio, mixCenter.inAudio1);
        engine.connect(mergeSides.outAudio, sidesVolume.inAudio);
        engine.connect(mixCenter.outAudio, centerVolume.inAudio);
        engine.connect(sidesVolume.outAudio, mixer.inAudio0);
        engine.connect(centerVolume.outAudio, mixer.inAudio1);

        mixer.inNormalized.write(Boolean.FALSE);

        // The graph's input is whichever front-end input was chosen above, and its output is
        // always the final mixer.
        engine.setInOut(input, mixer.outAudio);

    }

    @Override
    protected void registerParameters() {
        // Registers center level, sides level, the quality mode, then strength, in that order. The
        // mode parameter starts at the current quality and offers NB_QUALITIES choices.
        super.addParameter(centerVolume.inVolume);
        super.addParameter(sidesVolume.inVolume);
        super.addModeParameter("Quality", quality, NB_QUALITIES);
        super.addParameter(stereo2quad.inStrength);
    }
}
