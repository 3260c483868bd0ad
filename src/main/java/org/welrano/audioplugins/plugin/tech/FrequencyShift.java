/*
 * Builds a spectral FrequencyShift bouncelet with a front end that depends on the quality setting.
 * Quality 0 runs it inside an IncarnatedBouncelet with the LegacyFast preset. Other qualities feed
 * it spectra from WaveToSharp and turn them back into audio with SharpToWave, using the
 * LegacyHighQuality preset. init resets quality to 0 and setMode changes it. Both the graph and
 * the mode parameter read quality, so registerParameters must run after createProcessingGraph.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/**
 * This effect shifts all the frequencies of a signal.
 *
 */
public class FrequencyShift extends PitchTechPlugin {

    private static final int NB_QUALITIES = 3;
    private static final int MAX_LATENCY = 8928;

    private int quality;
    private org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.FrequencyShift frequencyShift;

    public FrequencyShift(long wrapper) {
        super(wrapper, "P#fs", MAX_LATENCY, true);
    }

    @Override
    protected void init() {
        quality = 0;
    }

    @Override
    protected String getName() {
        return "Frequency Shift";
    }

    @Override
    protected boolean setMode(int paramIndex, int mode) {
        // Returns true only when the quality actually changes. Passing the same value again
        // returns false.
        if (mode != quality) {
            quality = mode;
            return true;
        }
        return false;
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        // Created before the branch so both graph forms, and the later registration of inShift,
        // use the same instance.
        frequencyShift = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.FrequencyShift();
        if (quality == 0) {

            IncarnatedBouncelet incarnation = new IncarnatedBouncelet(frequencyShift, PowerOf2.p4096.forSampleRate());
            engine.addBouncelets(incarnation);
            engine.setInOut(incarnation.getInAudio(0), incarnation.getOutAudio(0));

            if (quality == 0) {
                frequencyShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyFast);
            } else if (quality == 1) {
                frequencyShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyNormal);
            } else if (quality == 2) {
                frequencyShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);
            }

        } else {
            // Here the shifter works directly on the converter's spectrum, so it is added to the
            // engine as it is, not wrapped.
            final WaveToSharp wave2sharp = new WaveToSharp();
            engine.addBouncelet(wave2sharp);
            engine.addBouncelet(frequencyShift);
            final SharpToWave sharp2wave = new SharpToWave();
            engine.addBouncelet(sharp2wave);
            engine.connect(wave2sharp.getOutSpectrum(), frequencyShift.inSpectrum);
            engine.connect(frequencyShift.outSpectrum, sharp2wave.inSpectrum);
            engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);
            frequencyShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);
            final InputPort<HqxMode> inMode = wave2sharp.getInMode();
            // Quality 1 selects DOUBLE_LOW and quality 2 selects TRIPLE_HIGH. Any other value
            // writes no mode to the converter.
            if (quality == 1) {
                inMode.write(HqxMode.DOUBLE_LOW);
            } else if (quality == 2) {
                inMode.write(HqxMode.TRIPLE_HIGH);
            }
        }

    }

    @Override
    protected void registerParameters() {

        // Registers the shift amount first, then the quality mode, which starts at the current
        // value and offers NB_QUALITIES choices.
        addParameter(frequencyShift.inShift);
        addModeParameter("Quality", quality, NB_QUALITIES);

    }

}
