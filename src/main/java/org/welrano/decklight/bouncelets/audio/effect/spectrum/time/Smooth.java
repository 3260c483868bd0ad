package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits a spectrum into a smooth and a rough part. Each bin's magnitude is followed by a smoothed
 * magnitude, which each frame keeps the ratio of itself and takes the rest from the new magnitude;
 * the part of a bin that rises above the smoothed magnitude of the frames before is rough.
 */
public class Smooth extends GainSplit
{
    public InDouble inRatio = new InDouble(
        "ratio", "Smoothing ratio", 0.8, 0.0, 0.99);


    public OutSpectrum outSmooth = new OutSpectrum(
        "smooth", "Smooth part of the spectrum");

    public OutSpectrum outRough = new OutSpectrum(
        "rough", "Rough part of the spectrum");


    /** Smoothed magnitudes, [channel][bin]. */
    private float[][] smoothed;


    public Smooth()
    {
        super("audio.effect.spectrum.time.smooth", "Separate the smooth from the rough sound");
    }


    @Override
    protected void reset()
    {
        super.reset();
        smoothed = null;
    }


    @Override
    public void cycle()
    {
        split(outSmooth, outRough);
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        if(smoothed == null
        || (smoothed.length != inSpec.audioChannels())
        || (smoothed[0].length != inSpec.nbBins))
            smoothed = new float[inSpec.audioChannels()][inSpec.nbBins];
        float ratio = inRatio.read().floatValue();
        float[] smooth = smoothed[channel];
        for(int i = 0; i < inSpec.nbBins; i++)
        {
            float mag = sum[i].mag();
            gains[i] = (mag > smooth[i]? smooth[i] / mag : 1f);
            smooth[i] = ratio * smooth[i] + (1f - ratio) * mag;
        }
    }
}
