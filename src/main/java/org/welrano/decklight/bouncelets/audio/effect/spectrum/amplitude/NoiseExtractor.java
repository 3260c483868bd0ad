/*
 * Classifies each bin of one spectrum frame as tonal or noise. The constructor splits the bins
 * into overlapping bands on a logarithmic scale, builds a tapered window per band and the
 * reciprocal of the summed windows, and fills a per-bin frequency bias. analyze ranks the bin
 * powers inside each band, turns each rank into a tonal score, blends the scores where bands
 * overlap, and sets the bit of each bin whose blended score plus bias is at most 0.5. The scratch
 * arrays and the returned BitSet are reused by every analyze call, so the next call overwrites the
 * set it returned.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.ShellSort;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

public class NoiseExtractor
{
    private static final int NB_BANDS = 15;
    /**
     * Each band spans this many consecutive bound intervals, so neighbouring bands share two
     * intervals.
     */
    private static final int OVERLAP = 3;
    private static final int MIN_SPAN = 5;
    private static final double UPPER_LOW = AudioConfig.MAX_FREQUENCY;
    /**
     * Both upper limits are equal, so the upper ramp is empty and the bias drops straight to -1 at
     * that bin.
     */
    private static final double UPPER_UP  = AudioConfig.MAX_FREQUENCY;

    private final int           nbBins;
    private final float         sinusThreshold;
    private final int[]         bounds;
    private final float[]       levels;
    private final int[]         bandIndexes;
    private final float[]       bandLevels;
    private int                 nbBands;
    private final float[]       sinusness;
    private final float[][]     windows;
    private final float[]       invWindow;
    private final float[]       biasWindow;
    private final BitSet        noiseBins;


    public NoiseExtractor(int nbBins, float sinusThreshold, float lowerLow, float lowerUp)
    {
        this.nbBins = nbBins;
        this.sinusThreshold = sinusThreshold;
        this.levels = new float[nbBins];
        this.bandIndexes = new int[nbBins];
        this.bandLevels  = new float[nbBins];
        this.sinusness = new float[nbBins];
        this.noiseBins = new BitSet(nbBins);
        // Create the bounds such that we get a homogeneous division of the
        // logarithmic frequency axis.
        int nbBounds = NB_BANDS+2;
        List<Integer> boundList = new ArrayList<Integer>();
        int prevBin = 0;
        // Bin count rescaled to a 44100 Hz sample rate; the log steps are taken relative to it,
        // and bounds past nbBins are clamped.
        int nbBins44 = (int)(((float)nbBins * 44100 / AudioConfig.getSampleRate()) + 0.5f);
        // The loop ends only on a bound equal to nbBins. With 1025 bins at 44100 Hz, the raw
        // values start near 1.5, 2.3 and 3.4, so MIN_SPAN pushes the first bounds to 5, 10 and 15.
        for(int k = 0; ; k++)
        {
            // Logarithmic scale.
            int bin = (int)(Math.exp(Math.log(nbBins44) * (k+1) / nbBounds) + 0.5);
            // The bins at the lower end may be squeezed together. Avoid this.
            if(bin < prevBin+MIN_SPAN)
                bin = prevBin+MIN_SPAN;
            if(bin > nbBins)
                bin = nbBins;
            boundList.add(bin);
            if(bin >= nbBins)
                break;
            prevBin = bin;
        }
        // Put list in a static array for faster access.
        this.bounds = new int[boundList.size()];
        for(int i = 0; i < bounds.length; i++)
            bounds[i] = boundList.get(i);
        // Since we use a sliding window, we must only use the number of bands
        // that correspond to full bands (not band edges), minus the overlap.
        nbBounds = boundList.size();
        // Band b runs from bounds[b-1] (0 for b = 0) to bounds[b+2], so the last band ends on the
        // final bound. With 17 bounds this gives 15 bands.
        this.nbBands = nbBounds + 1 - OVERLAP;

        // At the two extreme sides, the windows must have a flat outer half.
        windows = new float[nbBands][];
        for(int b = 0; b < nbBands; b++)
        {
            int lower = (b == 0? 0 : bounds[b-1]);
            int upper = bounds[b+OVERLAP-1];
            int length = upper - lower;
            windows[b] = new float[length];
            Windows.fillWindow(windows[b], length, Windows.HannCoefs);
            // Bins below bounds[0] and above the second-to-last bound lie in one band only, so the
            // flat halves keep full weight there.
            if(b == 0)
                Arrays.fill(windows[b], 0, length/2, 1f);
            else if(b == nbBands-1)
                Arrays.fill(windows[b], length/2, length, 1f);
        }
        // Summed window weight of the bands covering each bin. Its reciprocal turns the
        // accumulated sinusness into a weighted mean of the per-band scores.
        this.invWindow = new float[nbBins];
        for(int i = 0; i < nbBins; i++)
        {
            for(int b = 0; b < nbBands; b++)
            {
                int lower = (b == 0? 0 : bounds[b-1]);
                int upper = bounds[b+OVERLAP-1];
                if((i >= lower) && (i < upper))
                    this.invWindow[i] += windows[b][i-lower];
            }
        }
        for(int i = 0; i < nbBins; i++)
            this.invWindow[i] = 1f / invWindow[i];

        // Bias: 1 below lowerLow, ramping down to 0 at lowerUp, 0 up to
        // UPPER_LOW, then ramping down to -1 at UPPER_UP and beyond.
        this.biasWindow = new float[nbBins];
        // The bins cover the positive frequencies from DC to Nyquist.
        int blockSize = (nbBins - 1) * 2;
        double freqToBin = (double)blockSize / AudioConfig.getSampleRate();
        // For 1025 bins (block size 2048) at 44100 Hz, freqToBin is about 0.0464, so lowerLow =
        // 100 Hz maps to bin 4.
        int lowlow = (int)(lowerLow * freqToBin);
        int lowupp = (int)(lowerUp * freqToBin + 0.5);
        int upplow = (int)(UPPER_LOW * freqToBin);
        int uppupp = (int)(UPPER_UP * freqToBin + 0.5);
        // Testing lowlow before lowupp and uppupp before upplow keeps a zero-width ramp from
        // reaching its division. Bins between lowupp and upplow keep the default bias of 0.
        for(int i = 0; i < nbBins; i++)
        {
            if(i < lowlow)
                biasWindow[i] = 1f;
            else if(i < lowupp)
                biasWindow[i] = 1f - ((float)(i-lowlow) / (lowupp-lowlow));
            else if(i >= uppupp)
                biasWindow[i] = -1f;
            else if(i >= upplow)
                biasWindow[i] = 0f - ((float)(i-upplow) / (uppupp-upplow));
        }
    }


    public int getNbBins()
    {
        return nbBins;
    }


    public BitSet analyze(Cmplx[] source)
    {
        if(source.length != nbBins)
            throw new IllegalArgumentException();

        Arrays.fill(sinusness, 0f);
        noiseBins.clear();
        for(int i = 0; i < nbBins; i++)
            levels[i] = source[i].powerMag();
        for(int band = 0; band < nbBands; band++)
        {
            int lower = (band == 0? 0 : bounds[band-1]);
            int upper = bounds[band+OVERLAP-1];
            int count = 0;
            for(int i = lower; i < upper; i++)
            {
                // Positions are stored relative to lower. After the sort,
                // bandLevels[bandIndexes[k]] is read as the level at rank k.
                bandIndexes[count] = i - lower;
                bandLevels[count++] = levels[i];
            }
            ShellSort.sort(bandIndexes, bandLevels, count);
            // The middle rank's level is scaled by sinusThreshold. The loop then steps toward rank
            // 0 while the level there stays under it, so pivotRank is at most 0.5.
            float pivotLevel = bandLevels[bandIndexes[count/2]];
            pivotLevel *= sinusThreshold;
            int pos = count/2;
            while((pos > 0) && (bandLevels[bandIndexes[pos]] < pivotLevel))
                pos--;
            float pivotRank = (float)pos / count;
            // Ranks below pivotRank are stretched onto 0..0.5 and the rest onto 0.5..1, then
            // inverted, so rank 0 scores 1 and the last rank scores 0. Example: count 10 and pos 2
            // give pivotRank 0.2, so i = 1 maps 0.111 to 0.278 and scores 0.722.
            for(int i = 0; i < count; i++)
            {
                float rank = (float)i / (count-1);
                assert(rank >= 0f && rank <= 1f);
                if(rank < pivotRank || pivotRank == 1f)
                    rank = rank * 0.5f / pivotRank;
                else
                    rank = 0.5f + ((rank - pivotRank) * 0.5f / (1f - pivotRank));
                rank = 1f - rank;
                int binNum = bandIndexes[i]+lower;
                sinusness[binNum] += rank * windows[band][binNum-lower];
            }
        }
        for(int i = 0; i < nbBins; i++)
        {
            // The mean score lies in 0..1, so a bias of 1 always makes a bin tonal (cleared) and a
            // bias of -1 always makes it noise (set).
            if((sinusness[i] * invWindow[i] + biasWindow[i]) > 0.5f)
                noiseBins.clear(i);
            else
                noiseBins.set(i);
        }
        return noiseBins;
    }
}
