package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.GainSplit;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Splits a spectrum into its transients and the rest. A bin has an onset when its power exceeds
 * the median of its last frames by a threshold. A transient covers the frames its windows span,
 * so a frame is taken as transient in a bin when that bin has an onset in the frame, the one before
 * or the one after: this needs one frame of look-ahead, one hop of latency.
 */
public class EdgeExtract extends GainSplit
{
    /** Frames whose median power is the level a bin is compared to. */
    private static final int HISTORY = 16;
    /** Power over that median that makes an onset. */
    private static final float THRESHOLD = 8f;


    public OutSpectrum outTransients = new OutSpectrum(
        "transients", "Transients of the spectrum");

    public OutSpectrum outRest = new OutSpectrum(
        "rest", "The spectrum without its transients");


    /** The frame before the input one, which is the one split. */
    private Cmplx[][] delayed;
    /** Powers of the last frames, [channel][frame][bin], a ring at position. */
    private float[][][] history;
    private int position;
    /** Onsets of the delayed frame and of the one before it, [channel][bin]. */
    private boolean[][] onsetDelayed;
    private boolean[][] onsetBefore;
    private final float[] sorted = new float[HISTORY];
    private int hop;


    public EdgeExtract()
    {
        super("audio.effect.spectrum.time.edgeextract", "Separate the transients from the rest");
    }


    @Override
    protected void reset()
    {
        super.reset();
        delayed = null;
    }


    @Override
    public int getLatency()
    {
        return hop;
    }


    @Override
    public void cycle()
    {
        SpectrumData inSpec = inAudio.read();
        hop = inSpec.getNbFrames() / inSpec.windowing.getOverlapping().intValue();
        if(delayed == null
        || (delayed.length != inSpec.nbChannels)
        || (delayed[0].length != inSpec.nbBins))
        {
            delayed = Cmplx.newArray(inSpec.nbChannels, inSpec.nbBins);
            history = new float[inSpec.audioChannels()][HISTORY][inSpec.nbBins];
            onsetDelayed = new boolean[inSpec.audioChannels()][inSpec.nbBins];
            onsetBefore = new boolean[inSpec.audioChannels()][inSpec.nbBins];
        }
        split(inSpec, delayed, outTransients, outRest);
        for(int chan = 0; chan < inSpec.nbChannels; chan++)
            for(int i = 0; i < inSpec.nbBins; i++)
                delayed[chan][i].set(inSpec.data[chan][i]);
        position = (position + 1) % HISTORY;
    }


    @Override
    protected void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains)
    {
        float[][] powers = history[channel];
        for(int i = 0; i < inSpec.nbBins; i++)
        {
            for(int frame = 0; frame < HISTORY; frame++)
                sorted[frame] = powers[frame][i];
            Arrays.sort(sorted);
            float power = sum[i].powerMag();
            boolean onset = power > THRESHOLD * sorted[HISTORY / 2];
            gains[i] = (onset || onsetDelayed[channel][i] || onsetBefore[channel][i]? 1f : 0f);
            onsetBefore[channel][i] = onsetDelayed[channel][i];
            onsetDelayed[channel][i] = onset;
            powers[position][i] = power;
        }
    }
}
