/*
 * Generates a thunder sound and reshapes its spectrum with the formant shape of the incoming
 * audio, so the input supplies only the shape while the output spectrum comes from the thunder.
 * The thunder is copied to as many channels as getNbChans returns and turned into a spectrum. That
 * spectrum feeds a Shaper whose shape input comes from a Formants analysis of the input, and the
 * Shaper result is converted back to audio. The Quality mode, stored by setMode and read in
 * createProcessingGraph, picks plain spectrum conversion for 0 or sharp conversion with a matching
 * mode otherwise. registerParameters reads the thunder field, so the graph must be built first.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.FakeLayers;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Shaper;
import org.welrano.decklight.bouncelets.audio.synth.wave.Thunder;

/**
 * Has no level controls; the frequency range of the thunder and the Quality mode are its only
 * parameters.
 */
public class Thunderization
extends PitchTechPlugin
{
    private static final int MAX_LATENCY= 8928;
    private static final int NB_QUALITIES = 3;

    private int quality;
    private Thunder thunder;

    public Thunderization(long wrapper)
    {
        super(wrapper, "P#xt", MAX_LATENCY, true);
    }

    @Override
    public String getName()
    {
        return "Thunderization";
    }

    @Override
    protected void init()
    {
        quality= 0;
    }

    /**
     * Returns true only when the quality changes; createProcessingGraph reads the stored value the
     * next time it runs.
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
        thunder= new Thunder();

        // Spread the thunder over all channels
        ToMulti toStereo= new ToMulti();
        engine.addBouncelets(thunder, toStereo);
        engine.connect(thunder.outAudio, toStereo.inAudio);
        // The channel count is read once, when the graph is built.
        toStereo.inChannels.write(getNbChans());

        // Both sides here use WaveToSpectrum with their default settings: T carries the thunder
        // and S the plugin input.
        if (quality==0) {
            WaveToSpectrum wave2spectrumT= new WaveToSpectrum();
            WaveToSpectrum wave2spectrumS= new WaveToSpectrum();
            Formants formants= new Formants();
            Shaper shaper= new Shaper();
            SpectrumToWave spectrum2wave= new SpectrumToWave();
            engine.addBouncelets(wave2spectrumT, wave2spectrumS, formants, shaper, spectrum2wave);

            // Shape the signal with the targeted signal formants
            engine.connect(toStereo.outAudio, wave2spectrumT.inAudio());
            engine.connect(wave2spectrumT.outSpectrum(), shaper.inSpectrum);
            engine.connect(wave2spectrumS.outSpectrum(), formants.inSpectrum);
            engine.connect(formants.outShape, shaper.inShape);
            engine.connect(shaper.outSpectrum, spectrum2wave.inSpectrum());
    
            engine.setInOut(wave2spectrumS.inAudio(), spectrum2wave.outAudio());
        } else {
            WaveToSpectrum wave2spectrumT= new WaveToSpectrum();
            FakeLayers fakeLayers= new FakeLayers();
            WaveToSharp wave2sharpS= new WaveToSharp();
            Formants formants= new Formants();
            Shaper shaper= new Shaper();
            SharpToWave sharp2wave= new SharpToWave();
            engine.addBouncelets(wave2spectrumT, fakeLayers, wave2sharpS, formants, shaper, sharp2wave);

            // Shape the signal with the targeted signal formants
            engine.connect(toStereo.outAudio, wave2spectrumT.inAudio());
            // The thunder spectrum passes through FakeLayers before the shaper, while the input
            // side is converted by WaveToSharp.
            engine.connect(wave2spectrumT.outSpectrum(), fakeLayers.inAudio);
            engine.connect(fakeLayers.outAudio, shaper.inSpectrum);
            engine.connect(wave2sharpS.getOutSpectrum(), formants.inSpectrum);
            engine.connect(formants.outShape, shaper.inShape);
            engine.connect(shaper.outSpectrum, sharp2wave.inSpectrum);
            engine.setInOut(wave2sharpS.getInAudio(), sharp2wave.outAudio);

            // Match the thunder spectrum to the sharp conversion mode
            HqxMode mode;
            if (quality==1) {
                mode= HqxMode.DOUBLE_LOW;
            } else {
                mode= HqxMode.TRIPLE_HIGH;
            }
            SharpInfo info = mode.getInfo();
            // Window size and overlap follow the chosen mode: with a block size of 4096 and a
            // shift size of 1024, for example, the window is 4096 and the overlap 4096/1024 = 4.
            wave2spectrumT.inWindowSize().write(PowerOf2.fromInt(info.blockSize));
            wave2spectrumT.inOverlap().write(PowerOf2.fromInt(info.blockSize/info.shiftSize));
            // The same mode goes to the input converter and to FakeLayers, so the shape and the
            // spectrum it is applied to are built with one set of mode settings.
            wave2sharpS.getInMode().write(mode);
            fakeLayers.inMode.write(mode);
        }
    }

    @Override
    protected void registerParameters()
    {
        super.addParameter(thunder.inFrequencyMin);
        super.addParameter(thunder.inFrequencyMax);
        super.addModeParameter("Quality", quality, NB_QUALITIES);
    }
}
