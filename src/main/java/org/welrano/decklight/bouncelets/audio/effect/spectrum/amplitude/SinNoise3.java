package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits a spectrum into its sinusoidal bins (melody) and its noise bins, as NoiseExtractor marks
 * them.
 */
public class SinNoise3 extends GainSplit
{
    /** Below LOWER_LOW [Hz] every bin is sinusoidal; the bias ramps down to none at LOWER_UP. */
    private static final float LOWER_LOW = 40f;
    private static final float LOWER_UP  = 80f;

    /** A bin is sinusoidal when its power exceeds the threshold times the median of its band. */
    public InDouble inThreshold = new InDouble(
        "threshold", "Sinus threshold, over the median power", 10.0, 0.0, 20.0);


    public OutSpectrum outMelody = new OutSpectrum(
        "melody", "Sinusoidal part of the spectrum");

    public OutSpectrum outNoise = new OutSpectrum(
        "noise", "Noise part of the spectrum");


    private NoiseExtractor extractor;
    private float threshold;


    public SinNoise3()
    {
        super("audio.effect.spectrum.amplitude.sinnoise3", "Separate sinuses from noise");
    }


    @Override
    public void cycle()
    {
        split(outMelody, outNoise);
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        float newThreshold = inThreshold.read().floatValue();
        if(extractor == null || extractor.getNbBins() != inSpec.nbBins || newThreshold != threshold)
        {
            threshold = newThreshold;
            extractor = new NoiseExtractor(inSpec.nbBins, threshold, LOWER_LOW, LOWER_UP);
        }
        BitSet noiseBins = extractor.analyze(sum);
        for(int i = 0; i < inSpec.nbBins; i++)
            gains[i] = (noiseBins.get(i)? 0f : 1f);
    }
}
