/*
 * Builds a single-bouncelet graph whose Mode parameter selects both the bouncelet and its framing.
 * Modes 0 to 2 wrap a Robotizer in an incarnation with Hann windows and a block size and overlap
 * taken from tables. Modes 3 and 4 use a PhaseVocoder that is given only a block size.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.PhaseVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Robotizer;
import org.welrano.decklight.macro.IncarnatedBouncelet;

public class Robotize
extends PitchTechPlugin
{
  private static final int NB_MODES = 5;
  private static final int LATENCY = 1024;

  private int mode;

  public Robotize(long wrapper) {
    super(wrapper, "P#rb", LATENCY, true);
  }

  @Override
  public String getName() {
    return "Robotize";
  }

  @Override
  protected void init() {
    mode = 0;
  }

  @Override
  protected boolean setMode(int paramIndex, int mode) {
    // Returns true only when the mode actually changes.
    if (this.mode != mode) {
      this.mode = mode;
      return true;
    }
    return false;
  }

  @Override
  protected void createProcessingGraph(SimpleEngine engine) {
    if (mode < 3)
    {
      Robotizer robotizer = new Robotizer();
      PowerOf2[] blockSizes = {PowerOf2.p1024.forSampleRate(), PowerOf2.p1024.forSampleRate(), PowerOf2.p512.forSampleRate()};
      PowerOf2[] overlaps = {PowerOf2.p4, PowerOf2.p2, PowerOf2.p2};
      // Mode 0 uses a 1024 block with overlap 4, mode 1 a 1024 block with overlap 2, and mode 2 a
      // 512 block with overlap 2. The three-entry tables are indexed only for modes below 3.
      PowerOf2 blockSize = blockSizes[mode];
      PowerOf2 overlap = overlaps[mode];
      IncarnatedBouncelet incarnation = new IncarnatedBouncelet(robotizer, blockSize, WindowType.Hann, WindowType.Hann, overlap);
      engine.buildFromSingleBouncelet(incarnation);
    }
    else
    {
      PhaseVocoder vocoder = new PhaseVocoder();
      // Mode 3 uses a 512 block; mode 4, and any higher value, uses 1024.
      if (mode == 3)
        vocoder.inBlockSize().write(PowerOf2.p512.forSampleRate());
      else
        vocoder.inBlockSize().write(PowerOf2.p1024.forSampleRate());
      engine.buildFromSingleBouncelet(vocoder);
    }
  }

  @Override
  protected void registerParameters()
  {
    super.addModeParameter("Mode", mode, NB_MODES);
  }
}
