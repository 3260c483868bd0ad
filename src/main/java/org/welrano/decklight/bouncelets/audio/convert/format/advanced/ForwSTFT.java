/*
 * Turns a wave stream into overlapping Hann-windowed spectra. Each incoming block of hopSize
 * frames is written into a circular per-channel buffer of blockSize samples. The whole buffer is
 * then transformed into one spectrum frame. The hop length comes from the length of the incoming
 * blocks and the block size from an input port, so their ratio sets the overlap factor recorded in
 * the output window info. setup() must run before process() each cycle: it rebuilds the buffer,
 * FFT and window info when the output format or the hop length changes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

/**
 * Simple version of STFT analysis using a Hann window.
 * The overlapping factor is derived from the block size and the length of the
 * incoming wave blocks.
 */
public class ForwSTFT extends Bouncelet {

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    /**
     * Required block size input, defaulting to p2048 scaled by forSampleRate().
     */
    public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Block size",
            PowerOf2.p2048.forSampleRate());
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");
    private int hopSize;
    private int blockSize;
    /**
     * Circular history per channel, blockSize samples long; reallocation restarts it from zeros.
     */
    private float[][] buffer;
    /**
     * Write position for the next hop; after the advance it marks the oldest block in the buffer.
     */
    private int index;
    private BooFFT fft;
    private WindowInfo windowing;

    public ForwSTFT() {
        super("audio.convert.format.advanced.ForwSTFT", "Simplified Forward STFT");
        super.setSkillType(SkillType.EXPERT);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        WaveData wave = this.inAudio.peek();
        // The block size changes only when the port reports a new value, otherwise the last one is
        // kept.
        if (inBlockSize.isModified()) {
            this.blockSize = inBlockSize.read().intValue();
        }
        // A block of 2048 real samples gives 2048 / 2 + 1 = 1025 bins.
        int nbBins = this.blockSize / 2 + 1;
        boolean changes = this.outSpectrum.prepare(wave.nbChannels, nbBins, 1, null, this.windowing);
        if (changes || wave.nbFrames != hopSize) { 
            this.hopSize = wave.nbFrames;
            this.buffer = new float[wave.nbChannels][this.blockSize];
            this.index = 0;
            this.fft = new BooFFT(this.blockSize / 2);
            // Integer division, e.g. 2048 / 512 gives 4.
            PowerOf2 overlapping = PowerOf2.fromInt(this.blockSize / this.hopSize); 
            float[] window = WindowFactory.getWindow(WindowType.Hann, this.blockSize); 
            this.windowing = new WindowInfo(window, overlapping);
            // The flag is true only on the rebuild cycle and cleared on every other cycle.
            this.windowing.setWindowModified(true);
        } else {
            this.windowing.setWindowModified(false);
        }
    }

    private void process() {
        WaveData wave = this.inAudio.read();
        assert wave.nbFrames == this.hopSize;
        SpectrumData spectrum = this.outSpectrum.get();
        spectrum.windowing = this.windowing;
        for (int chan = 0; chan < wave.nbChannels; chan++) {
            // Each copy needs index + hopSize within blockSize, which holds when hopSize divides
            // blockSize: hops of 512 into 2048 land at 0, 512, 1024, 1536, 0.
            System.arraycopy(wave.data[chan], 0, this.buffer[chan], this.index, this.hopSize);
        }
        this.index = (this.index + this.hopSize) % this.blockSize;
        for (int chan = 0; chan < wave.nbChannels; chan++) {
            Cmplx[] out = spectrum.data[chan];
            // The advanced index is the offset of the oldest block, passed with the full block
            // length.
            this.fft.forwR2C(this.buffer[chan], this.index, this.blockSize, out);
            // The Hann window is applied to the spectrum after the transform.
            Windows.convolveHann(out);
        }
    }
}
