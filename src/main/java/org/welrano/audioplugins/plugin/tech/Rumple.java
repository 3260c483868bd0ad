/*
 * Wraps a Counterpoint bouncelet in one incarnation with Hann windows. The Width mode sets the
 * block size and the Strength mode sets the overlap. setMode routes index 0 to width and every
 * other index to strength, and both values are read only when the graph is built.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Counterpoint;
import org.welrano.decklight.macro.IncarnatedBouncelet;

public class Rumple
extends PitchTechPlugin
{
  private static final int NB_WIDTH = 7;
  private static final int NB_STRENGTH = 3;
  private static final int MAX_LATENCY = 2048;
  
  private Counterpoint counterpoint;
  private int width;
  private int strength;

  public Rumple(long wrapper) {
    super(wrapper, "P#rm", MAX_LATENCY, true);
  }

  @Override
  protected void init() {
    width = 0;
    strength = 1;
  }

  @Override
  protected boolean setMode(int paramIndex, int mode) {
    // Returns true only when the addressed value actually changes.
    if (paramIndex == 0)
    {
      if (mode != width)
      {
        width = mode;
        return true;
      }
      return false;
    }
    if (mode != strength)
    {
      strength = mode;
      return true;
    }
    return false;
  }

  @Override
  public String getName() {
    return "Rumple";
  }

  @Override
  protected void createProcessingGraph(SimpleEngine engine) {
    counterpoint = new Counterpoint();
    PowerOf2[] blockSizes = {
        PowerOf2.p2048.forSampleRate(),
        PowerOf2.p1024.forSampleRate(),
        PowerOf2.p512.forSampleRate(),
        PowerOf2.p256.forSampleRate(),
        PowerOf2.p128.forSampleRate(),
        PowerOf2.p64.forSampleRate(),
        PowerOf2.p32.forSampleRate()
    };
    PowerOf2[] overlaps = {PowerOf2.p8, PowerOf2.p4, PowerOf2.p2};
    // Width 0 to 6 halves the block from 2048 down to 32, and strength 0 to 2 selects overlap 8, 4
    // or 2. The defaults give a 2048 block with overlap 4.
    PowerOf2 blockSize = blockSizes[width];
    PowerOf2 overlap = overlaps[strength];
    IncarnatedBouncelet incarnation = new IncarnatedBouncelet(counterpoint, blockSize, WindowType.Hann, WindowType.Hann, overlap);
    engine.buildFromSingleBouncelet(incarnation);
  }

  @Override
  protected void registerParameters() {
    super.addModeParameter("Width", width, NB_WIDTH);
    super.addModeParameter("Strength", strength, NB_STRENGTH);
  }
}
