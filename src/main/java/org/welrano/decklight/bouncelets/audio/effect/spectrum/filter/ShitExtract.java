package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits a spectrum into its stable and unstable bins. A bin is stable when it keeps the change of
 * magnitude and phase it had from the frame before: then x[n] x[n-2] equals x[n-1]^2. The error,
 * |x[n] x[n-2] - x[n-1]^2| / (|x[n] x[n-2]| + |x[n-1]|^2), goes from 0 (a steady sinus) to 1.
 */
public class ShitExtract extends GainSplit
{
    public InDouble inThreshold = new InDouble(
        "threshold", "Error over which a bin is unstable", 0.025, 0.0, 1.0);


    public OutSpectrum outUnstable = new OutSpectrum(
        "unstable", "Unstable part of the spectrum");

    public OutSpectrum outStable = new OutSpectrum(
        "stable", "Stable part of the spectrum");


    /** Layer sums of the frame before and of the one before that, [channel][bin]. */
    private Cmplx[][] previous;
    private Cmplx[][] beforePrevious;


    public ShitExtract()
    {
        super("audio.effect.spectrum.filter.shitextract", "Separate the stable from the unstable sound");
    }


    @Override
    protected void reset()
    {
        super.reset();
        previous = null;
        beforePrevious = null;
    }


    @Override
    public void cycle()
    {
        split(outUnstable, outStable);
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        if(previous == null
        || (previous.length != inSpec.audioChannels())
        || (previous[0].length != inSpec.nbBins))
        {
            previous = Cmplx.newArray(inSpec.audioChannels(), inSpec.nbBins);
            beforePrevious = Cmplx.newArray(inSpec.audioChannels(), inSpec.nbBins);
        }
        float threshold = inThreshold.read().floatValue();
        for(int i = 0; i < inSpec.nbBins; i++)
        {
            Cmplx now = sum[i];
            Cmplx last = previous[channel][i];
            Cmplx first = beforePrevious[channel][i];
            float re = now.re * first.re - now.im * first.im - (last.re * last.re - last.im * last.im);
            float im = now.re * first.im + now.im * first.re - 2f * last.re * last.im;
            float norm = now.mag() * first.mag() + last.powerMag();
            gains[i] = ((float) Math.hypot(re, im) > threshold * norm && norm > 0f? 1f : 0f);
            first.set(last);
            last.set(now);
        }
    }
}
