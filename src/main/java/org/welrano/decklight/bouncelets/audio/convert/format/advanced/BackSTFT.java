/*
 * Rebuilds a wave stream from a spectrum stream by overlap-add, emitting one hop of samples per
 * channel each cycle. setup() peeks at the incoming frame to size the output. When the output
 * format or the input windowing changes, it also rebuilds the FFT, the per-channel merge tails and
 * the output window info. process() then reads the frame, inverse-transforms each channel into the
 * shared merge tail and advances the merge position. The overlap factor is refreshed only when the
 * input marks its windowing as modified, so the first frame must carry that flag for the hop
 * division to have a nonzero divisor.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

/**
 * Convert spectrum audio to wave audio using the Short-Time-Fourier-Transform
 * method.
 */
public class BackSTFT extends Bouncelet {

    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
    public OutAudio outAudio = new OutAudio("out", "Output audio wave");
    private int blockSize;
    private int overlapping;
    private int hopSize;
    private int overlapSize;
    private BooFFT fft;
    /**
     * One merge tail per channel, each overlapSize samples long, holding the parts of earlier
     * frames not yet emitted.
     */
    private float[][] merger;
    private int index;
    /**
     * Gain passed to the inverse transform; a Hann-based value for overlap 4 or more, otherwise 1.
     */
    private float correction;
    private WindowInfo windowing;

    public BackSTFT() {
        super("audio.convert.format.advanced.BackSTFT", "Simplified backward STFT");
        super.setSkillType(SkillType.EXPERT);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        SpectrumData spectrum = inSpectrum.peek();
        // The frame's time-domain length becomes the block size; for example 2048 with overlap 4
        // gives hop 512 and a tail of 1536.
        this.blockSize = spectrum.getNbFrames();
        if (spectrum.windowing.isWindowModified()) {
            this.overlapping = spectrum.windowing.getOverlapping().intValue();
        }
        this.hopSize = blockSize / this.overlapping;
        this.overlapSize = this.blockSize - hopSize;
        // The previous window info is passed in, and a true result means the output format changed
        // and buffers must be rebuilt.
        boolean changes = this.outAudio.prepare(spectrum.nbChannels, hopSize, this.windowing);
        if (changes || spectrum.windowing.isWindowModified()) {
            this.fft = new BooFFT(blockSize / 2);
            this.merger = new float[spectrum.nbChannels][overlapSize];
            this.index = 0;
            // For factors below 4, a warning is logged and unity gain is used instead of a Hann
            // correction.
            if (this.overlapping >= 4) {
                this.correction = Windows.getHannCorrection(this.overlapping, 2);
            } else {
                super.log(GraphErrorType.IllegalArgument, Severity.Warning,
                        "Overlapping factor must be at least 4. Currently: {0}", this.overlapping);
                this.correction = 1.0f;
            }
            this.windowing = WindowInfo.noWindow(blockSize);
        } else {
            // Clears the flag so downstream nodes see a window change on only one cycle.
            this.windowing.setWindowModified(false);
        }
    }

    private void process() {
        SpectrumData spectrum = inSpectrum.read();
        WaveData wave = outAudio.get();
        assert wave.nbFrames == hopSize;
        wave.windowing = windowing;
        for (int chan = 0; chan < spectrum.nbChannels; chan++) {
            Cmplx[] in = spectrum.data[chan];
            float[] out = wave.data[chan];
            Windows.convolveHann(in);
            // All channels share the same merge position, which advances once after the loop.
            fft.backC2Rola(in, out, merger[chan], index, correction);
        }
        // Cycles the merge position through the tail. With hop 512 and tail 1536 it goes 0, 512,
        // 1024, 0. Overlap 1 leaves no tail, and the position stays 0.
        index = (overlapSize == 0 ? 0 : (index + hopSize) % overlapSize);
    }
}
