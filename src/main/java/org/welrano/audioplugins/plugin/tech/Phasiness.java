/*
 * Builds a spectral effect that turns audio into a spectrum, runs it through a Distance bouncelet
 * driven by one preset, and turns it back into audio. The host-facing Strength mode picks the
 * preset. createProcessingGraph creates the three bouncelets and wires them in series, and only
 * then applies the preset, because applyMode writes into the Distance instance. The public setters
 * write straight into the converters' ports, so they need the graph to exist first.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Distance;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Distance.Presets;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.ports.InputPort;

public class Phasiness
extends PitchTechPlugin
implements PortValueSetter
{
  private static final int MAX_LATENCY = 15872;

  private int strength;
  private Distance distance;
  private WaveToSpectrum wave2spectrum;
  private SpectrumToWave spectrum2wave;

  public Phasiness(long wrapper)
  {
    super(wrapper, "P#ph", MAX_LATENCY, true);
  }

  @Override
  public String getName()
  {
    return "Phasiness";
  }

  @Override
  protected void init()
  {
    // Stores the preset ordinal minus one to match the +1 offset in applyMode, so the default mode
    // selects Medium.
    strength = Presets.Medium.ordinal()-1;
  }

  @Override
  protected boolean setMode(int paramIndex, int mode)
  {
    if (mode != strength)
    {
      strength = mode;
      return true;
    }
    return false;
  }

  private void applyMode() {
    // Mode m maps to preset ordinal m+1, so the first preset is never chosen; registerParameters
    // offers one mode fewer than there are presets for the same reason.
    Presets preset = Presets.values()[strength+1];
    distance.inPresets.write(preset);
    // Passes this plugin as the PortValueSetter, so the preset can write port values through it.
    preset.apply(distance, this);
  }

  @Override
  protected void createProcessingGraph(SimpleEngine engine)
  {
    wave2spectrum = new WaveToSpectrum();
    distance = new Distance();
    spectrum2wave = new SpectrumToWave();
    engine.addBouncelets(wave2spectrum, distance, spectrum2wave);

    engine.connect(wave2spectrum.outSpectrum(), distance.inAudio);
    engine.connect(distance.outAudio, spectrum2wave.inSpectrum());

    applyMode();

    engine.setInOut(wave2spectrum.inAudio(), spectrum2wave.outAudio());
  }

  @Override
  protected void registerParameters()
  {
    super.addModeParameter("Strength", strength, Presets.values().length - 1);
  }

  public void setAnalysisWindow(WindowType window) {
    wave2spectrum.inWindowType().write(window);
  }
  public void setBlockSize(PowerOf2 blockSize) {
    wave2spectrum.inWindowSize().write(blockSize);
  }
  public void setOverlap(PowerOf2 overlap) {
    wave2spectrum.inOverlap().write(overlap);
  }
  public <E> void setPortValue(InputPort<E> port, E value) {
    port.write(value);
  }
  public void setSynthesisWindow(WindowType window) {
    spectrum2wave.inWindow().write(window);
  }
}
