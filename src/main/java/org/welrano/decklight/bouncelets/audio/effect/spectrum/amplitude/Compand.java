package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Raises the magnitudes of a spectrum, relative to its loudest bin, to the power of a factor: above
 * 1 the peaks stand out more from the floor (expansion), below 1 less (compression). Each frame
 * keeps its power; compression counts bins over 20 dB below the loudest as 20 dB below, so that the
 * floor and the leakage at onsets are not lifted into noise and clicks louder than the sound.
 */
public class Compand extends GainSplit
{
    public InDouble inFactor = new InDouble(
        "factor", "Compand factor", 1.0, 0.25, 4.0);


    public OutSpectrum outAudio = new OutSpectrum(
        "out", "Output audio spectrum");


    public Compand()
    {
        super("audio.effect.spectrum.amplitude.compand", "Expand or compress the spectral contrast");
        inFactor.setScaleType(ScaleType.LOG2);
    }


    @Override
    public void cycle()
    {
        split(outAudio, null);
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        double exponent = inFactor.read() - 1.0;
        float loudest = 0f;
        double inPower = 0.0, outPower = 0.0;
        for(int i = 0; i < inSpec.nbBins; i++)
            loudest = Math.max(loudest, sum[i].mag());
        for(int i = 0; i < inSpec.nbBins; i++)
        {
            float mag = sum[i].mag();
            float ratio = (exponent < 0.0? Math.max(mag / loudest, 0.1f) : mag / loudest);
            gains[i] = (mag > 0f? (float) Math.pow(ratio, exponent) : 0f);
            inPower += mag * mag;
            outPower += (mag * gains[i]) * (mag * gains[i]);
        }
        float scale = (outPower > 0.0? (float) Math.sqrt(inPower / outPower) : 0f);
        for(int i = 0; i < inSpec.nbBins; i++)
            gains[i] *= scale;
    }
}
