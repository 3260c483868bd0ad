/*
 * Configures a pitch-shift bouncelet from two mode parameters. Frequency resolution picks the
 * block size. Quality, together with that resolution, picks the zero padding, overlap and window
 * type from lookup tables. The chosen settings go into one incarnation that becomes the whole
 * graph, and the bouncelet's ratio port is exposed to the host.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.macro.IncarnatedBouncelet;

public class PitchShiftOcean
extends PitchTechPlugin
{
  private static final int NB_LATENCIES = 4;
  private static final int NB_QUALITIES = 2;
  private static final int MAX_LATENCY = 4096;
  
  private org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean pitchShift;
  private int latency;
  private int quality;

  public PitchShiftOcean(long wrapper)
  {
    super(wrapper, "P#oc", MAX_LATENCY, true);
  }

  @Override
  protected void init()
  {
    latency = 2;
    quality = 0;
  }

  @Override
  protected String getName()
  {
    return "Pitch Shift Ocean";
  }

  @Override
  protected boolean setMode(int paramIndex, int mode)
  {
    // Parameter index 1 sets latency; every other index sets quality. Each returns false if the
    // value is unchanged.
    if (paramIndex == 1)
    {
      if (mode == latency)
        return false;
      latency = mode;
    }
    else
    {
      if (mode == quality)
        return false;
      quality = mode;
    }
    return true;
  }

  @Override
  protected void createProcessingGraph(SimpleEngine engine)
  {
    pitchShift = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean();
    PowerOf2[] blockSizes = {PowerOf2.p512.forSampleRate(), PowerOf2.p1024.forSampleRate(), PowerOf2.p2048.forSampleRate(), PowerOf2.p4096.forSampleRate()};
    PowerOf2[] zeroPadding = {
        PowerOf2.p4, PowerOf2.p2, PowerOf2.p1, PowerOf2.p1, 
        PowerOf2.p4, PowerOf2.p2, PowerOf2.p2, PowerOf2.p1  
    };
    PowerOf2[] oversampling = {
        PowerOf2.p4, PowerOf2.p4, PowerOf2.p2, PowerOf2.p2,
        PowerOf2.p8, PowerOf2.p8, PowerOf2.p16, PowerOf2.p16
    };
    WindowType[] windowTypes = {WindowType.Hann, WindowType.Kaiser50};
    PowerOf2 blockSize = blockSizes[latency];
    // The padding and overlap tables hold one row of four entries per quality, indexed
    // quality*4+latency. The defaults (latency 2, quality 0) give index 2: a 2048 block, padding
    // p1, overlap p2 and a Hann window. Quality 1 with latency 2 gives index 6: padding p2,
    // overlap p16 and a Kaiser50 window.
    PowerOf2 zeroPad = zeroPadding[quality*4+latency];
    PowerOf2 overlap = oversampling[quality*4+latency];
    WindowType windowType = windowTypes[quality];
    IncarnatedBouncelet incarnation = new IncarnatedBouncelet(pitchShift, blockSize, windowType, WindowType.Hann, overlap);
    engine.buildFromSingleBouncelet(incarnation);
    // The zero padding goes to the bouncelet's own port after the graph is built.
    pitchShift.inZeroPadding.write(zeroPad);
  }
  
  @Override
  protected void registerParameters()
  {
    super.addParameter(pitchShift.inRatio);
    super.addModeParameter("Frequency Res.", latency, NB_LATENCIES);
    super.addModeParameter("Quality", quality, NB_QUALITIES);
  }
}
