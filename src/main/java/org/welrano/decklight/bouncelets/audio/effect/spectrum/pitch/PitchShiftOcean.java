package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Pitch shift by the phase vocoder, whose analysis may be zero padded for a finer bin spacing.
 * The padding goes out as "zeroPadding", which an incarnation feeds to its analysis FFT; the
 * vocoder takes the bin spacing from the spectra it gets.
 */
public class PitchShiftOcean extends MacroBouncelet
{
    private final PitchShiftVocoder vocoder = new PitchShiftVocoder();

    private final PowerOfTwo zeroPadding = new PowerOfTwo(
        "zeroPadding", "Zero padding of the analysis FFT", PowerOf2.p1, PowerOf2.p1, PowerOf2.p64);


    public InDouble inRatio = vocoder.inRatio;

    public InPowerOf2 inZeroPadding = zeroPadding.inData;


    public PitchShiftOcean()
    {
        super("audio.effect.spectrum.pitch.ocean", "Pitch shift with zero padded analysis");
    }


    @Override
    public Bouncelet[] getParts()
    {
        // The value has no stream input, so it cycles first and the padding reaches the
        // analysis before the first block.
        return new Bouncelet[] { zeroPadding, vocoder };
    }


    @Override
    public void createInternalConnections(Connector connector)
    {
    }


    @Override
    protected InputPort<?>[] getMacroInputPorts()
    {
        return new InputPort<?>[] { vocoder.inSpectrum, inRatio, inZeroPadding };
    }


    @Override
    protected OutputPort<?>[] getMacroOutputPorts()
    {
        return new OutputPort<?>[] { vocoder.outSpectrum, zeroPadding.outData };
    }
}
