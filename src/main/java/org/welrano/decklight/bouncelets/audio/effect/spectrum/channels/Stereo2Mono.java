package org.welrano.decklight.bouncelets.audio.effect.spectrum.channels;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

/**
 * Downmixes all input channels into a single spectrum channel.
 */
public class Stereo2Mono extends Bouncelet
{
    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");


    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");


    public Stereo2Mono()
    {
        super("audio.effect.spectrum.channels.stereo2mono", "Convert stereo to mono, avoiding phase cancellations");
        super.setSkillType(SkillType.ADVANCED);
    }


    @Override
    public void cycle()
    {
        SpectrumData inSpec = inAudio.read();
        outAudio.prepare(
            inSpec.nbLayers, inSpec.nbBins, inSpec.nbLayers,
            inSpec.hqxMode, inSpec.windowing);
        // Dividing by the audio channel count gives the mean magnitude, not the summed one.
        float correction = 1f / inSpec.audioChannels();
        Cmplx phasor = new Cmplx();
        Cmplx temp = new Cmplx();
        Cmplx[][] input = inSpec.data;
        // Each layer of the mono output is made from the same layer of every channel.
        for(int layer = 0; layer < inSpec.nbLayers; layer++)
        {
            Cmplx[] output = outAudio.get().data[layer];

            // Averaging magnitudes keeps anti-phase content. Left 1 and right -1 sum to zero but
            // still yield magnitude 1.
            for(int i = 0; i < output.length; i++)
            {
                // Average the magnitudes of the channels, but take the phase
                // from the sum of their phasors.
                float sum = 0f;
                phasor.clear();
                for(int c = 0; c < inSpec.audioChannels(); c++)
                {
                    temp.set(input[inSpec.nbLayers * c + layer][i]);
                    float weight = temp.mag();
                    sum += weight;
                    phasor.add(temp);
                }
                float resMag = sum * correction;
                float resPhi = phasor.phi();
                // Built in polar form, then converted back to cartesian.
                temp.set(resMag, resPhi);
                temp.toCartesian();
                output[i].set(temp);
            }
        }
    }
}
