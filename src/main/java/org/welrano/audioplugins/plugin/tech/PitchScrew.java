/*
 * Wraps a pitch-screw bouncelet as a plugin whose Quality mode decides how the graph is built.
 * Quality 0 runs the bouncelet inside an incarnation fed directly with audio. Higher qualities
 * place it between a wave-to-sharp-spectrum converter and a sharp-spectrum-to-wave converter. Each
 * quality also writes a vocoder preset, and the converter path also writes a conversion mode.
 * registerParameters reads the pitchScrew field, so createProcessingGraph has to run before it.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

public class PitchScrew
extends PitchTechPlugin
{
  private static final int MAX_LATENCY = 8928;
  private static final int NB_QUALITIES = 3;

  private int quality;
  private org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew pitchScrew;

  public PitchScrew(long wrapper)
  {
    super(wrapper, "P#sw", MAX_LATENCY, true);
  }

  @Override
  public String getName()
  {
    return "PitchScrew";
  }

  @Override
  protected void init()
  {
    quality = 0;
  }

  /**
   * Returns true only when the mode differs from the stored quality; a repeated value leaves the
   * state unchanged and returns false.
   */
  @Override
  protected boolean setMode(int paramIndex, int mode)
  {
    if (mode != quality)
    {
      quality = mode;
      return true;
    }
    return false;
  }

  @Override
  protected void createProcessingGraph(SimpleEngine engine)
  {
    if (quality == 0)
    {
      pitchScrew = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew();
      // The incarnation supplies the block framing for the bouncelet, using a 4096 block size
      // adjusted for the sample rate.
      IncarnatedBouncelet incarnation = new IncarnatedBouncelet(pitchScrew, PowerOf2.p4096.forSampleRate());
      engine.addBouncelet(incarnation);
      engine.setInOut(incarnation.getInAudio(0), incarnation.getOutAudio(0));

      pitchScrew.inPreset.write(PhaseLockedVocoder.Preset.LegacyFast);
    }
    else
    {
      WaveToSharp wave2sharp = new WaveToSharp();
      engine.addBouncelet(wave2sharp);
      pitchScrew = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew();
      engine.addBouncelet(pitchScrew);
      SharpToWave sharp2wave = new SharpToWave();
      engine.addBouncelet(sharp2wave);
      engine.connect(wave2sharp.getOutSpectrum(), pitchScrew.inSpectrum);
      engine.connect(pitchScrew.outSpectrum, sharp2wave.inSpectrum);
      engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);

      // Quality 1 pairs the normal legacy preset with DOUBLE_LOW conversion, and quality 2 pairs
      // the high-quality preset with TRIPLE_HIGH.
      InputPort<HqxMode> inMode = wave2sharp.getInMode();
      if (quality == 1)
      {
        pitchScrew.inPreset.write(PhaseLockedVocoder.Preset.LegacyNormal);
        inMode.write(HqxMode.DOUBLE_LOW);
      }
      else if (quality == 2)
      {
        pitchScrew.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);
        inMode.write(HqxMode.TRIPLE_HIGH);
      }
    }
  }

  @Override
  protected void registerParameters()
  {
    addParameter(pitchScrew.inRatio);
    addParameter(pitchScrew.inStep);
    addParameter(new InStrength());
    addModeParameter("Quality", quality, NB_QUALITIES);
  }

  /**
   * Host-facing control from 0 to 1, default 0.5, that turns one value into matched dry and wet
   * levels on the pitch-screw bouncelet; it writes to pitchScrew, so it needs the graph built.
   */
  private class InStrength
  extends InDouble
  {
    public InStrength()
    {
      super("Strength", "Strength", 0.5, 0.0, 1.0);
    }
    @Override
    public void write(Double data)
    {
      super.write(data);
      // equal-power crossfade between dry and wet signal
      double wet = data;
      // Taking square roots keeps dry squared plus wet squared at 1. At 0.5 both levels are about
      // 0.707; at 1.0 dry is 0 and wet is 1.
      double dry = 1 - wet;
      pitchScrew.inDryLevel.write(Math.sqrt(dry));
      pitchScrew.inWetLevel.write(Math.sqrt(wet));
    }
  }
}
