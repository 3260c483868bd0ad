/*
 * Builds a spectrum from per-bin magnitudes. Each bin is set to twice its input value, and every
 * bin except the first and last is also rotated by two roots of unity. One comes from a
 * pseudo-random index sequence that restarts at 0 for every channel, so all channels get the same
 * rotations. The other is a phase step set by curPhase, which advances once per cycle through the
 * overlap factor's range. setup() rebuilds the root tables and the rectangular window info when
 * the overlap factor or the output format changes; process() then fills every channel.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.fft.UnityRoots;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

/**
 * Generates band limited spectrum using frequencies.
 * Partials get pseudo-random phase shifts.
 */
public class FrequenciesToSpectrum extends Bouncelet {
    public InFrequencies inFreqs = new InFrequencies("in", "Frequencies");
    public InPowerOf2 inOverlapping = new InPowerOf2(true, "overlapping", "Overlapping factor", PowerOf2.p2);
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Generated spectrum");
    /**
     * Table of nbPhases roots, indexed by (bin × curPhase) mod nbPhases.
     */
    private Cmplx[] phasingRoots;
    /**
     * Table sized to the frame count and indexed by the pseudo-random sequence.
     */
    private Cmplx[] randomizingRoots;
    private int curPhase;
    /**
     * Starts at 0, which no overlap factor equals, so the first cycle always builds both tables.
     */
    private int nbPhases;
    private WindowInfo windowing;
    // step parameters of the pseudo-random index sequence
    private static final int MULT = 77;
    private static final int ADD = 37;
    
    public FrequenciesToSpectrum() {
        super("audio.convert.format.advanced.frequencies2spectrum", "Generate spectrum using frequencies");
        super.setSkillType(SkillType.EXPERT);
        this.inOverlapping.setSkillType(SkillType.ADVANCED);
    }
    
    @Override
    public void cycle() {
        setup(); 
        process();
    }
    
    private void setup() {
        FrequenciesData freqs = this.inFreqs.read();
        PowerOf2 oFactor = this.inOverlapping.read();
        boolean changes = false;
        if (oFactor.intValue() != this.nbPhases) {
            changes = true;
            this.nbPhases = oFactor.intValue();
            // Keeps the phase within the new range, e.g. phase 3 with a new factor of 2 becomes 1.
            this.curPhase %= this.nbPhases;
            this.phasingRoots = UnityRoots.getInstance().getRoots(this.nbPhases, this.nbPhases); 
        }
        // The root change and the output format change both force the rebuild below.
        changes |= this.outSpectrum.prepare(freqs.nbChannels, freqs.nbBins, 1, null, this.windowing);
        SpectrumData spectrum = this.outSpectrum.get();
        // The frame count is both the size of the random root table and the modulus of the index
        // sequence.
        int nbFrames = spectrum.getNbFrames();
        if (changes) {
            // A rectangular window is recorded with the overlap factor, so later nodes see the
            // spectrum as unwindowed.
            float[] window = WindowFactory.getWindow(WindowType.Rectangular, nbFrames);
            this.windowing = new WindowInfo(window, oFactor);
            this.randomizingRoots = UnityRoots.getInstance().getRoots(nbFrames, nbFrames);
        } else {
            this.windowing.setWindowModified(false);
        }
    }
    
    private void process() {
        FrequenciesData freqs = this.inFreqs.read();
        SpectrumData spectrum = this.outSpectrum.get();
        int nbFrames = spectrum.getNbFrames();
        spectrum.windowing = this.windowing;
        for (int chan = 0; chan<freqs.nbChannels; chan++) {
            Cmplx[] out = spectrum.data[chan];
            float[] in = freqs.data[chan];
            assert out.length == in.length;
            // The sequence restarts for each channel, so every channel gets the same rotations.
            int index = 0;
            for (int i =0; i<out.length; i++) {
                Cmplx target = out[i];
                target.set(in[i] * 2.0f, 0.0f);
                // The first and last bins keep their real value and get no rotation.
                if (i > 0 && i<out.length - 1) {
                    target.mul(randomizingRoots[index]);
                    // The index is used before it advances, so bin 1 gets root 0; with 2048 frames
                    // the sequence runs 0, 37, 838, 1075.
                    index = (index * MULT + ADD) % nbFrames;
                    // With 4 phases and curPhase 1, bin i gets root i mod 4; with curPhase 0 every
                    // bin gets root 0.
                    target.mul(phasingRoots[(i * this.curPhase) % this.nbPhases]);
                }
            }
        }
        // Advances once per call, so successive frames step through all nbPhases phases and then
        // repeat.
        this.curPhase = (this.curPhase +1 )% this.nbPhases;
    }

    
}
