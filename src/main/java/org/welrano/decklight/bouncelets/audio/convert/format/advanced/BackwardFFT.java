/*
 * Turns each spectrum frame back into a wave block of the same frame count, one channel at a time,
 * and removes any zero padding recorded in the spectrum's window info. setup() peeks at the frame,
 * then rebuilds the FFT and the output window info when the output format or the padding factor
 * changes; otherwise it only forwards window changes. process() reads the same frame and runs the
 * padded inverse transform. The output window info has its zero padding set to p1 in every setup
 * branch that touches it, since the padding is undone here.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Converts band-limited spectrum into periodic wave.
 * If zero-padding was previously applied, it will be reversed.
 */
public class BackwardFFT extends Bouncelet {
    public InSpectrum inSpectrum = new InSpectrum("in", "Input Audio Spectrum");
    public OutAudio outAudio = new OutAudio("out", "Output Audio Wave");
    private BooFFT fft;
    private WindowInfo windowing;
    /**
     * Starts at 0, which no PowerOf2 factor equals, so the first cycle always builds the FFT and
     * window info.
     */
    private int padFactor = 0;

    public BackwardFFT() {
        super("audio.convert.format.advanced.BackwardFFT", "Backward Fourier Transform");
        super.setSkillType(SkillType.EXPERT);
    }
    
    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        SpectrumData spectrum = this.inSpectrum.peek();
        int nbFrames = spectrum.getNbFrames();
        int padFactor = spectrum.windowing.getZeroPadding().intValue();
        boolean changes = this.outAudio.prepare(spectrum.nbChannels, nbFrames, this.windowing);
        if (changes || this.padFactor != padFactor) {
            // The FFT covers the padded length and is built with half of it, e.g. 1024 frames with
            // factor 4 gives 4096 and BooFFT(2048).
            int targetSize = nbFrames * padFactor;
            this.fft = new BooFFT(targetSize / 2);
            this.windowing =  new WindowInfo(spectrum.windowing);
            this.padFactor = padFactor;
            this.windowing.setZeroPadding(PowerOf2.p1);
            // The input's modified flag is forwarded so downstream nodes learn of window changes.
            this.windowing.setWindowModified(spectrum.windowing.isWindowModified());
        } else {
            if (spectrum.windowing.isWindowModified()) {
                // A changed window is copied in, then padding is reset to p1 so the copy's factor
                // does not reach the output.
                this.windowing.copyFrom(spectrum.windowing);
                this.windowing.setZeroPadding(PowerOf2.p1);
            } else {
                windowing.setWindowModified(false);
            }
        }
    }

    private void process() {
        SpectrumData spectrum = this.inSpectrum.read();
        // The factor is taken from the frame actually read, matching the one setup compared.
        int padFactor = spectrum.windowing.getZeroPadding().intValue();
        WaveData wave = this.outAudio.get();
        wave.windowing = this.windowing;
        for (int chan = 0; chan<wave.nbChannels; chan++) {
            fft.backC2RPadded(spectrum.data[chan], wave.data[chan], padFactor);
        }
    }

    
}
