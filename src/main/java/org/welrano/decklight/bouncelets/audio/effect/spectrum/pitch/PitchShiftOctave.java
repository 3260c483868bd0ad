package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Shifts the pitch one octave up: bin k goes to bin 2k with its phase doubled and its magnitude
 * kept. A doubled phase advances twice as fast from frame to frame, so no state is needed, and a
 * click stays where it was.
 */
public class PitchShiftOctave extends Bouncelet
{
    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");

    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");


    public PitchShiftOctave()
    {
        super("audio.effect.spectrum.pitch.octave", "Shift the pitch one octave up");
    }


    @Override
    public void cycle()
    {
        SpectrumData inSpec = inSpectrum.read();
        outSpectrum.prepare(
            inSpec.nbChannels, inSpec.nbBins, inSpec.nbLayers,
            inSpec.hqxMode, inSpec.windowing);
        SpectrumData outSpec = outSpectrum.get();
        outSpec.windowing = inSpec.windowing;
        for(int chan = 0; chan < inSpec.nbChannels; chan++)
        {
            Cmplx[] input = inSpec.data[chan];
            Cmplx[] output = outSpec.data[chan];
            for(int i = 0; i < output.length; i++)
                output[i].clear();
            // x * x / |x| has the phase of x doubled and the magnitude of x.
            for(int i = 0; 2 * i < output.length; i++)
            {
                Cmplx source = input[i];
                float mag = source.mag();
                if(mag > 0f)
                    output[2 * i].set(
                        (source.re * source.re - source.im * source.im) / mag,
                        2f * source.re * source.im / mag);
            }
        }
    }
}
