/*
 * Runs audio through a spectral Compand bouncelet, with one Quality mode choosing how it is
 * hosted. Quality 0 wraps Compand in an IncarnatedBouncelet sized from p4096. Any other value
 * places it between WaveToSharp and SharpToWave converters and sets the converter mode. The
 * compand field is assigned in both branches and registerParameters needs it, so
 * registerParameters must be called after createProcessingGraph.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.Compand;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/** Spectral Compander */
public class SpectralCompander
extends PitchTechPlugin
{
    private static final int NB_QUALITIES = 3;
    private static final int MAX_LATENCY = 8928;
    private int quality;
    private Compand compand;

    public SpectralCompander(long wrapper)
    {
        super(wrapper, "P#c ", MAX_LATENCY, true);
    }

    @Override
    protected void init()
    {
        quality= 0;
    }

    /**
     * Returns true only when the mode changes the stored quality; an equal value is ignored and
     * returns false.
     */
    @Override
    protected boolean setMode(int paramIndex, int mode)
    {
        if (mode!=quality) {
            quality= mode;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getName()
    {
        return "Spectral Compander";
    }

    @Override
    protected void createProcessingGraph(SimpleEngine engine)
    {
        if (quality==0) {
            compand= new Compand();
            IncarnatedBouncelet incarnation= new IncarnatedBouncelet(compand, PowerOf2.p4096.forSampleRate());
            engine.addBouncelets(incarnation);
            engine.setInOut(incarnation.getInAudio(0), incarnation.getOutAudio(0));
        } else {
            WaveToSharp wave2sharp= new WaveToSharp();
            engine.addBouncelet(wave2sharp);
    
            this.compand= new Compand();
            engine.addBouncelet(compand);
        
            SharpToWave sharp2wave= new SharpToWave();
            engine.addBouncelet(sharp2wave);
    
            // The sharp spectrum goes into the port named inAudio of Compand, and its output goes
            // back through SharpToWave, so the plugin input and output are plain audio in both
            // branches.
            engine.connect(wave2sharp.getOutSpectrum(), compand.inAudio);
            engine.connect(compand.outAudio, sharp2wave.inSpectrum);
            engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);
    
            InputPort<HqxMode> inMode= wave2sharp.getInMode();
            // Quality 1 picks DOUBLE_LOW; 2 and every other nonzero value pick TRIPLE_HIGH.
            if (quality==1) {
                inMode.write(HqxMode.DOUBLE_LOW);
            } else {
                inMode.write(HqxMode.TRIPLE_HIGH);
            }
        }
    }

    @Override
    protected void registerParameters()
    {
        super.addParameter(compand.inFactor);
        super.addModeParameter("Quality", quality, NB_QUALITIES);
    }
}
