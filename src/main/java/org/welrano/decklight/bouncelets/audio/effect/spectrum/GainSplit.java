package org.welrano.decklight.bouncelets.audio.effect.spectrum;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Weighs each bin by a gain decided from the layer sum of its audio channel. The first output gets
 * the bins times their gains, the second (if any) the rest, so the two outputs sum to the input.
 * Every layer of a channel and bin gets the same gain, as StereoToQuad does.
 */
public abstract class GainSplit extends Bouncelet
{
    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");


    private Cmplx[][] source;
    private float[]   gains;


    protected GainSplit(String id, String description)
    {
        super(id, description);
    }


    /**
     * Fills gains[bin] for one audio channel, from sum, the layer sum of its bins.
     */
    protected abstract void fillGains(SpectrumData inSpec, int channel, Cmplx[] sum, float[] gains);


    /**
     * Reads the input and splits it into first and second (null for none).
     */
    protected void split(OutSpectrum first, OutSpectrum second)
    {
        SpectrumData inSpec = inAudio.read();
        split(inSpec, inSpec.data, first, second);
    }


    /**
     * Decides the gains from inSpec and applies them to data, which has the shape of inSpec.
     */
    protected void split(SpectrumData inSpec, Cmplx[][] data, OutSpectrum first, OutSpectrum second)
    {
        if(source == null
        || (source.length != inSpec.audioChannels())
        || (source[0].length != inSpec.nbBins))
        {
            source = Cmplx.newArray(inSpec.audioChannels(), inSpec.nbBins);
            gains = new float[inSpec.nbBins];
        }
        inSpec.fillSumByLayer(source);
        SpectrumData firstSpec = prepare(first, inSpec);
        SpectrumData secondSpec = (second == null? null : prepare(second, inSpec));
        for(int chan = 0; chan < inSpec.audioChannels(); chan++)
        {
            fillGains(inSpec, chan, source[chan], gains);
            for(int layer = 0; layer < inSpec.nbLayers; layer++)
            {
                int index = inSpec.nbLayers * chan + layer;
                for(int i = 0; i < inSpec.nbBins; i++)
                {
                    Cmplx kept = firstSpec.data[index][i];
                    kept.set(data[index][i]);
                    kept.mul(gains[i]);
                    if(secondSpec != null)
                        secondSpec.data[index][i].dif(data[index][i], kept);
                }
            }
        }
    }


    private static SpectrumData prepare(OutSpectrum out, SpectrumData inSpec)
    {
        out.prepare(inSpec.nbChannels, inSpec.nbBins, inSpec.nbLayers, inSpec.hqxMode, inSpec.windowing);
        SpectrumData result = out.get();
        result.windowing = inSpec.windowing;
        return result;
    }
}
