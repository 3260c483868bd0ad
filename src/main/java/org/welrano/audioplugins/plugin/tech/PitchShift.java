/*
 * Exposes a phase-vocoder pitch shifter with six quality modes and a ratio control. Every build
 * creates a ratio value bouncelet and connects its output to the vocoder's ratio input, so the
 * host moves the ratio bouncelet rather than the vocoder port. Qualities 0 to 2 run the vocoder in
 * an incarnation at a 4096 block size with the fast, normal and high-quality legacy presets.
 * Qualities 3 to 5 place it between sharp-spectrum converters, always with the high-quality
 * preset, and vary only the conversion mode.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.DebugLogger;

public class PitchShift 
extends PitchTechPlugin 
{

  private static final int NB_QUALITIES = 6;
  private static final int MAX_LATENCY = 8928;

  private int quality;
  private org.welrano.decklight.bouncelets.signal.values.Double ratio;
  private PitchShiftVocoder pitchShift;

  public PitchShift(long wrapper) {
    super(wrapper, "P#ps", MAX_LATENCY, true);
  }

  @Override
  protected void init() {
    // The default is quality 1: the incarnated vocoder with the normal legacy preset.
    quality = 1;
  }

  @Override
  public String getName() {
    return "Pitch Shift Phase-Vocoder";
  }

  @Override
  protected boolean setMode(int paramIndex, int mode) {
    if (mode != quality) {
      quality = mode;
      return true;
    }
    return false;
  }

  @Override
  protected void createProcessingGraph(SimpleEngine engine) {
    ratio = new org.welrano.decklight.bouncelets.signal.values.Double("ratio", "ratio", 1.0, 0.5, 2.0);
    // On a log2 scale the 0.5 to 2.0 range maps to -1 to 1, so the default 1.0 sits at 0, in the
    // middle of the control.
    ratio.inDouble.setScaleType(ScaleType.LOG2);
    if (quality <= 2) { // incarnated vocoder with legacy presets
      pitchShift = new PitchShiftVocoder();
      DebugLogger.log("PitchShift using size "+PowerOf2.p4096.forSampleRate());
      IncarnatedBouncelet incarnation = new IncarnatedBouncelet(pitchShift, PowerOf2.p4096.forSampleRate());
      // In this branch the ratio bouncelet and the incarnation are added together. The sharp
      // branch adds the ratio separately, but both branches connect it to pitchShift.inRatio.
      engine.addBouncelets(ratio, incarnation);
      engine.connect(ratio.outDouble, pitchShift.inRatio);
      engine.setInOut(incarnation.getInAudio(0), incarnation.getOutAudio(0));
      if (quality == 0)
        pitchShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyFast);
      else if (quality == 1)
        pitchShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyNormal);
      else if (quality == 2)
        pitchShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);
    }
    else { // vocoder on the sharp spectrum
      WaveToSharp wave2sharp = new WaveToSharp();
      engine.addBouncelet(wave2sharp);
      pitchShift = new PitchShiftVocoder();
      engine.addBouncelet(pitchShift);
      SharpToWave sharp2wave = new SharpToWave();
      engine.addBouncelet(sharp2wave);
      engine.addBouncelet(ratio);
      engine.connect(wave2sharp.getOutSpectrum(), pitchShift.inSpectrum);
      engine.connect(pitchShift.outSpectrum, sharp2wave.inSpectrum);
      engine.connect(ratio.outDouble, pitchShift.inRatio);
      engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);
      pitchShift.inPreset.write(PhaseLockedVocoder.Preset.LegacyHighQuality);

      InputPort<HqxMode> inMode = wave2sharp.getInMode();
      // Quality 3 uses DOUBLE_LOW, 4 uses TRIPLE_LOW and 5 uses TRIPLE_HIGH.
      if (quality == 3)
        inMode.write(HqxMode.DOUBLE_LOW);
      else if (quality == 4)
        inMode.write(HqxMode.TRIPLE_LOW);
      else if (quality == 5)
        inMode.write(HqxMode.TRIPLE_HIGH);
    }
  }

  @Override
  public void registerParameters() {
    // Registers the ratio bouncelet's input, which exists only after createProcessingGraph has
    // run.
    addParameter(ratio.inDouble);
    addModeParameter("Quality", quality, NB_QUALITIES);
  }
}
