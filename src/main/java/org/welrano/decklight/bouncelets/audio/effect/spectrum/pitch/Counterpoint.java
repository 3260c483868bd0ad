package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Runs the pitch against the input: the conjugate spectrum plays each frame backwards around its
 * center, so within a frame a rising pitch falls and a falling one rises. The frame size and
 * overlap of the incarnation set how far the sound is crumpled.
 */
public class Counterpoint extends Bouncelet
{
    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");

    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");


    public Counterpoint()
    {
        super("audio.effect.spectrum.pitch.counterpoint", "Run the pitch against the input");
    }


    @Override
    public void cycle()
    {
        SpectrumData inSpec = inSpectrum.read();
        outSpectrum.prepare(
            inSpec.nbChannels, inSpec.nbBins, inSpec.nbLayers,
            inSpec.hqxMode, inSpec.windowing);
        SpectrumData outSpec = outSpectrum.get();
        outSpec.windowing = inSpec.windowing;
        for(int chan = 0; chan < inSpec.nbChannels; chan++)
        {
            Cmplx[] input = inSpec.data[chan];
            Cmplx[] output = outSpec.data[chan];
            for(int i = 0; i < output.length; i++)
                output[i].set(input[i].re, -input[i].im);
        }
    }
}
