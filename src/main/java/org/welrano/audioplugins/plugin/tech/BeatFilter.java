/*
 * Sends the input through a BeatBox wrapped in an IncarnatedBouncelet with Kaiser50 and Hann
 * windows, and blends the result with the unprocessed signal. A WavePipe feeds the input both to
 * the BeatBox and to the synchronizer's second input. The synchronizer's two outputs go to
 * separate wet and dry volumes, and a mixer with normalization off sums them. One Mode parameter
 * sets both levels and picks the BeatBox preset, and isFilter records the last preset written so
 * the preset is only rewritten when the sign changes.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.decklight.bouncelets.audio.flow.WavePipe;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InDouble;

public class BeatFilter extends PitchTechPlugin {

    private WavePipe pipe;
    private BeatBox beatBox;
    private Synchronize synchronizer;
    private Volume dryLevel;
    private Volume wetLevel;
    private Mixer mixer;
    /**
     * Must match the preset last written to beatBox, because InMode checks this flag and does not
     * read the port.
     */
    private boolean isFilter = true; //mode

    public BeatFilter(long wrapper) {
        super(wrapper, "P#bf", 1536, false);
        // The initializer above ran after the Mode default had set the preset: mirror it again.
        isFilter = beatBox.inPreset.peek() == BeatBox.Preset.BeatFilter;
    }

    @Override
    public String getName() {
        return "Beat Filter";
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine) {
        pipe = new WavePipe();
        beatBox = new BeatBox();
        IncarnatedBouncelet incarnation = new IncarnatedBouncelet(beatBox, PowerOf2.p2048.forSampleRate(), WindowType.Kaiser50, WindowType.Hann, PowerOf2.p4);
        synchronizer = new Synchronize();
        dryLevel = new Volume();
        wetLevel = new Volume();
        mixer = new Mixer();
        engine.addBouncelets(pipe, incarnation, synchronizer, dryLevel, wetLevel, mixer);

        engine.connect(pipe.outAudio, incarnation.getInAudio(0));
        engine.connect(incarnation.getOutAudio(0), synchronizer.inAudio0);
        engine.connect(pipe.outAudio, synchronizer.inAudio1);
        engine.connect(synchronizer.outAudio0, wetLevel.inAudio);
        engine.connect(synchronizer.outAudio1, dryLevel.inAudio);
        engine.connect(wetLevel.outAudio, mixer.inAudio0);
        engine.connect(dryLevel.outAudio, mixer.inAudio1);
        engine.setInOut(pipe.inAudio, mixer.outAudio);
        
        mixer.inNormalized.write(Boolean.FALSE);

        wetLevel.inVolume.write(1D);
        dryLevel.inVolume.write(0D);
        beatBox.inPreset.write(BeatBox.Preset.BeatFilter);
        // Starting state is full wet, no dry and the BeatFilter preset, with the flag set to
        // match.
        isFilter = true;
    }

    @Override
    protected void registerParameters() {
        super.addParameter(new InMode());

    }

    private class InMode extends InDouble {

        public InMode() {
            super("Mode", "Mode", 1.0, -1.0, 1.0);
        }

        /**
         * The size of the value sets the blend and its sign picks the preset. -0.25 gives wet
         * 0.25, dry 0.75 and BeatFilter. 0.6 gives wet 0.6, dry 0.4 and BeatExtract. Zero takes
         * the BeatFilter branch with wet 0 and dry 1.
         */
        @Override
        public void write(Double data) {
            super.write(data);
            wetLevel.inVolume.write(Math.abs(data));
            dryLevel.inVolume.write(1.0 - Math.abs(data));
            if (data>0) {
                if (isFilter) {
                    beatBox.inPreset.write(BeatBox.Preset.BeatExtract);
                    isFilter = false;
                }
            } else {
                if (!isFilter) {
                    beatBox.inPreset.write(BeatBox.Preset.BeatFilter);
                    isFilter = true;
                }
            }
        }
    }

}
