package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Takes the spectral peaks that stand out of their neighbourhood as the melody, and the rest as
 * the background. A peak spans the bins from its top down to the valleys on either side.
 */
public class PeakPeek extends GainSplit
{
    /** Bins on each side of a peak whose median power is its neighbourhood level. */
    private static final int NEIGHBOURS = 16;
    /** Prominence over the neighbourhood [dB] a peak needs with amount 0; amount 1 needs none. */
    private static final double MAX_PROMINENCE = 40.0;

    public InDouble inAmount = new InDouble(
        "amount", "Amount taken as melody", 0.5, 0.0, 1.0);


    public OutSpectrum outNoise = new OutSpectrum(
        "noise", "Background part of the spectrum");

    public OutSpectrum outMelody = new OutSpectrum(
        "melody", "Melody part of the spectrum");


    private float[] powers;
    private final float[] neighbourhood = new float[2 * NEIGHBOURS + 1];


    public PeakPeek()
    {
        super("audio.effect.spectrum.filter.peakpeek", "Separate the melody from the background");
    }


    @Override
    public void cycle()
    {
        split(outMelody, outNoise);
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        int nbBins = inSpec.nbBins;
        if(powers == null || powers.length != nbBins)
            powers = new float[nbBins];
        for(int i = 0; i < nbBins; i++)
            powers[i] = sum[i].powerMag();
        float prominence = (float) AudioMath.dbToPowerLevel((1.0 - inAmount.read()) * MAX_PROMINENCE);
        Arrays.fill(gains, 0f);
        for(int i = 1; i < nbBins - 1; i++)
        {
            if(powers[i] <= powers[i-1] || powers[i] < powers[i+1])
                continue;
            if(powers[i] <= prominence * median(i))
                continue;
            int low = i;
            while(low > 0 && powers[low-1] < powers[low])
                low--;
            int high = i;
            while(high < nbBins - 1 && powers[high+1] < powers[high])
                high++;
            Arrays.fill(gains, low, high + 1, 1f);
        }
    }


    /** Median power of the bins around bin, cut at the spectrum's ends. */
    private float median(int bin)
    {
        int from = Math.max(0, bin - NEIGHBOURS);
        int to = Math.min(powers.length, bin + NEIGHBOURS + 1);
        System.arraycopy(powers, from, neighbourhood, 0, to - from);
        Arrays.sort(neighbourhood, 0, to - from);
        return neighbourhood[(to - from) / 2];
    }
}
