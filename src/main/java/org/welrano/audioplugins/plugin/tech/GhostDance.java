/*
 * Builds two signal paths that meet in a Shaper. On one path, white noise is made stereo, turned
 * into a spectrum and passed through BeatExtract, and this supplies the Shaper's spectrum. On the
 * other, the delayed input is turned into a spectrum and its formants supply the shape. The shaped
 * result is turned back into audio and scaled by a volume derived from the strength value. Its
 * right channel then passes through Swap before both channels are merged as the output. The one
 * strength value drives both the BeatExtract threshold and that volume.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.DelayTo;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.channels.MergeChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.SplitChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Swap;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Shaper;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatExtract;
import org.welrano.decklight.bouncelets.audio.synth.wave.WhiteNoise;
import org.welrano.decklight.bouncelets.signal.Sub;

/**
 * Shapes white noise with the formants of the delayed input signal.
 *
 */
public class GhostDance extends PitchTechPlugin {

    private static final int MAX_LATENCY = 229428;

    /**
     * The only exposed parameter. Its output is wired to two places, so changing it moves the
     * threshold and the gain together.
     */
    private org.welrano.decklight.bouncelets.signal.values.Double strength;

    public GhostDance(long wrapper) {
        super(wrapper, "P#gd", MAX_LATENCY, true);
    }

    @Override
    public String getName() {
        return "Ghost Dance";
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        strength  =  new org.welrano.decklight.bouncelets.signal.values.Double(
                    "Number of Ghosts",
                    "Number of Ghosts",
                    1.5, 0.1, 2.0);


        // The noise and the delayed input each pass through their own ToMulti before spectrum
        // conversion.
        final WhiteNoise whitenoise = new WhiteNoise();
        final ToMulti wnToStereo = new ToMulti();
        final DelayTo delay = new DelayTo();
        // Four seconds' worth of samples at the current sample rate, for example 176400 at 44100
        // Hz.
        delay.inDelay.write(AudioConfig.getSampleRate() * 4);
        final Volume volume = new Volume();
        final Sub sub = new Sub();
        final SplitChannels split = new SplitChannels();
        final Swap swap = new Swap();
        final MergeChannels merge = new MergeChannels();

        engine.addBouncelets(strength, whitenoise, wnToStereo, delay, volume, sub, split, swap, merge);

        // The volume is 3.5 minus the strength. The default 1.5 gives 2.0, and the range 0.1 to
        // 2.0 gives 3.4 down to 1.5, so more ghosts mean lower gain.
        sub.inValue1.write(3.5D);
        engine.connect(strength.outDouble, sub.inValue2);
        engine.connect(sub.outResult, volume.inVolume);

        // create the ghost soundbed
        final WaveToSpectrum wave2spectrumWn = new WaveToSpectrum();
        final BeatExtract beatx = new BeatExtract();
        final ToMulti srcToStereo = new ToMulti();
        final WaveToSpectrum wave2spectrumSrc = new WaveToSpectrum();
        final Formants formants = new Formants();
        final Shaper shaper = new Shaper();
        final SpectrumToWave spectrum2wave = new SpectrumToWave();
        engine.addBouncelets(wave2spectrumWn, beatx, srcToStereo, wave2spectrumSrc, formants, shaper, spectrum2wave);

        engine.connect(strength.outDouble, beatx.inThreshold);
        engine.connect(whitenoise.outAudio, wnToStereo.inAudio);
        engine.connect(wnToStereo.outAudio, wave2spectrumWn.inAudio());
        engine.connect(wave2spectrumWn.outSpectrum(), beatx.inAudio);
        engine.connect(beatx.outShort, shaper.inSpectrum);
        engine.connect(delay.outAudio, srcToStereo.inAudio);
        engine.connect(srcToStereo.outAudio, wave2spectrumSrc.inAudio());
        engine.connect(wave2spectrumSrc.outSpectrum(), formants.inSpectrum); // FORMANT
        engine.connect(formants.outShape, shaper.inShape); // FORMANT
        engine.connect(shaper.outSpectrum, spectrum2wave.inSpectrum());
        engine.connect(spectrum2wave.outAudio(), volume.inAudio);

        // the right channel goes through the swap before being merged again
        engine.connect(volume.outAudio, split.inAudio);                         // stereo
        engine.connect(split.outAudio0, merge.inAudio0);                        // front/left
        engine.connect(split.outAudio1, swap.inAudio);                          // front/right
        engine.connect(swap.outAudio, merge.inAudio1);
        
        // Input enters only at the delay, so it reaches the formant analysis four seconds late and
        // never goes straight to the output.
        engine.setInOut(delay.inAudio, merge.outAudio);

    }

    @Override
    protected void registerParameters() {
        super.addParameter(strength.inDouble);
    }
}
