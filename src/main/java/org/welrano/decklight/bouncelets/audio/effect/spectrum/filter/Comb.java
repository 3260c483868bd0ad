package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Moves the comb of partials of a sound up by the ratio times MAX_SHIFT: every partial moves by the
 * same frequency, so harmonic partials become inharmonic and sound metallic. The bins move by a
 * whole number of bins, and each frame turns by the phase the shift gains over its hop.
 */
public class Comb extends Bouncelet
{
    /** Shift [Hz] of ratio 1. */
    private static final double MAX_SHIFT = 200.0;

    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");

    public InDouble inRatio = new InDouble(
        "ratio", "Shift of the partials, as a ratio of the largest shift", 0.75, 0.5, 1.0);


    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");


    /** Frames since the last reset. */
    private long frame;
    private final Cmplx rotation = new Cmplx();


    public Comb()
    {
        super("audio.effect.spectrum.filter.comb", "Shift the partials to make the sound metallic");
    }


    @Override
    protected void reset()
    {
        super.reset();
        frame = 0;
    }


    @Override
    public void cycle()
    {
        SpectrumData inSpec = inAudio.read();
        outAudio.prepare(inSpec.nbChannels, inSpec.nbBins, inSpec.nbLayers, inSpec.hqxMode, inSpec.windowing);
        SpectrumData outSpec = outAudio.get();
        outSpec.windowing = inSpec.windowing;
        int fftSize = (inSpec.nbBins - 1) * 2;
        int shift = (int) Math.round(inRatio.read() * MAX_SHIFT * fftSize / AudioConfig.getSampleRate());
        int hop = inSpec.getNbFrames() / inSpec.windowing.getOverlapping().intValue();
        // The shift multiplies the wave by exp(2 pi i shift t / fftSize); a frame starting at
        // frame * hop takes that factor at its start.
        double phase = 2.0 * Math.PI * shift * ((frame * hop) % fftSize) / fftSize;
        rotation.set((float) Math.cos(phase), (float) Math.sin(phase));
        for(int chan = 0; chan < inSpec.nbChannels; chan++)
        {
            Cmplx[] input = inSpec.data[chan];
            Cmplx[] output = outSpec.data[chan];
            for(int i = 0; i < inSpec.nbBins; i++)
            {
                if(i < shift)
                    output[i].clear();
                else
                {
                    output[i].set(input[i - shift]);
                    output[i].mul(rotation);
                }
            }
        }
        frame++;
    }
}
