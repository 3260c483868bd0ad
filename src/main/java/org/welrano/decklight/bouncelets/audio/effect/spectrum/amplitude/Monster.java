/*
 * Sets a gain of 1 for each bin whose layer-sum power lies between the two cuts, and 0 for every
 * other bin. GainSplit sends the bins times their gains to "middle" and the input minus that
 * product to "extrema".
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits a spectrum by loudness, relative to its loudest bin: the bins between the soft cut and
 * the loud cut are the middle, the louder and the softer ones the extrema.
 */
public class Monster extends GainSplit
{
    public InDouble inLoudCut = new InDouble(
        "loud cut", "Loud cut, under the loudest bin [dB]", -20.0, -100.0, 0.0);

    public InDouble inSoftCut = new InDouble(
        "soft cut", "Soft cut, under the loudest bin [dB]", -50.0, -100.0, 0.0);


    public OutSpectrum outAudio = new OutSpectrum(
        "middle", "Bins between the cuts");

    public OutSpectrum outOther = new OutSpectrum(
        "extrema", "Bins above the loud cut or below the soft cut");


    public Monster()
    {
        super("audio.effect.spectrum.amplitude.monster", "Separate the loudness extrema from the middle");
    }


    @Override
    public void cycle()
    {
        split(outAudio, outOther);
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        float loudest = 0f;
        // The loudest bin is found by power, so both cuts are power levels relative to it.
        for(int i = 0; i < inSpec.nbBins; i++)
            loudest = Math.max(loudest, sum[i].powerMag());
        // If the soft cut is set above the loud cut, soft is not below loud, no bin can pass the
        // test, and everything goes to "extrema".
        float loud = loudest * (float) AudioMath.dbToPowerLevel(inLoudCut.read());
        float soft = loudest * (float) AudioMath.dbToPowerLevel(inSoftCut.read());
        for(int i = 0; i < inSpec.nbBins; i++)
        {
            float power = sum[i].powerMag();
            // A silent channel gives loudest, loud and soft all 0. No power is below 0, so every
            // bin gets gain 0.
            gains[i] = (power >= soft && power < loud? 1f : 0f);
        }
    }
}
