/*
 * Turns each wave block into one spectrum frame per channel. Before the transform it can zero-pad
 * the block by a power-of-two factor, giving more bins. setup() reads the padding and peeks at the
 * wave. When the output format or the factor changes, it rebuilds the FFT and the output window
 * info; otherwise it only forwards window changes. process() reads the same block and runs the
 * padded transform. The output window info carries the input's window and overlap plus this
 * padding factor, which BackwardFFT reads back to undo the padding.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

/**
 * Converts periodic wave into band-limited spectrum.
 * Optionally, the wave data can be zero-padded prior to spectrum generation,
 * resulting in higher frequency resolution.
 */
public class ForwardFFT extends Bouncelet {
    private BooFFT fft;
    private WindowInfo windowing;
    /**
     * Starts at 0, which no PowerOf2 factor equals, so the first cycle always builds the FFT and
     * window info.
     */
    private int padFactor = 0;

    public InAudio inAudio = new InAudio("in", "Input Audio Wave");
    /**
     * Padding input, default p1 (no padding), limited to p1 through p64.
     */
    public InPowerOf2 inZeroPadding = new InPowerOf2(true, "zeroPadding", "Zero padding amount",
            PowerOf2.p1, PowerOf2.p1, PowerOf2.p64);
    public OutSpectrum outAudio = new OutSpectrum("out", "Output Audio Spectrum");

    public ForwardFFT() {
        super("audio.convert.format.advanced.ForwardFFT", "Forward Fourier Transform");
        super.setSkillType(SkillType.EXPERT);
        this.inZeroPadding.setSkillType(SkillType.EXPERT);
    }
    
    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        WaveData wave = this.inAudio.peek();
        PowerOf2 zeroPadding = this.inZeroPadding.read();
        int padFactor = zeroPadding.intValue();
        // The bin count depends on both the block length and the padding.
        int nbBins = wave.getNbBins(zeroPadding);
        boolean changes = this.outAudio.prepare(wave.nbChannels, nbBins, 1, null, this.windowing);
        if (changes || this.padFactor != padFactor) {
            // The FFT covers the padded length and is built with half of it, e.g. 1024 frames with
            // factor 4 gives 4096 and BooFFT(2048).
            int sourceSize = wave.nbFrames * padFactor;
            this.fft = new BooFFT(sourceSize / 2);
            this.padFactor = padFactor;
            this.windowing = new WindowInfo(wave.windowing.getWindow(), wave.windowing.getOverlapping());
            this.windowing.setZeroPadding(zeroPadding);
            // The input's modified flag is forwarded so downstream nodes learn of window changes.
            this.windowing.setWindowModified(wave.windowing.isWindowModified());
        } else {
            if (wave.windowing.isWindowModified()) {
                // A changed window is copied in, then this node's padding is set again so the copy
                // cannot replace it.
                this.windowing.copyFrom(wave.windowing);
                this.windowing.setZeroPadding(zeroPadding);
            } else {
                this.windowing.setWindowModified(false);
            }
        }
    }

    private void process() {
        WaveData wave = this.inAudio.read();
        PowerOf2 zeroPadding = this.inZeroPadding.read();
        int padFactor = zeroPadding.intValue();
        SpectrumData spectrum = outAudio.get();
        spectrum.windowing = this.windowing;
        for (int chan = 0; chan<wave.nbChannels; chan++) {
            // The factor from this cycle's read is passed so the transform pads each block to the
            // size the FFT was built for.
            fft.forwR2CPadded(wave.data[chan], spectrum.data[chan], padFactor);
        }
    }

}
