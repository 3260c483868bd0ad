/*
 * Splits audio into sinus, transient and noise parts, gives each part its own level and mixes them
 * back. An edge extractor at a 128 block size sends transients out on output 0 and the rest on
 * output 1. A SinNoise3 splitter then divides that rest into sinus and noise, either inside an
 * 8192-block incarnation (quality 0) or between sharp-spectrum converters (quality 1). The three
 * streams are re-blocked to the preferred block size, aligned by Synchronize, scaled by separate
 * Volume bouncelets and combined by a Mixer. The volume fields let registerParameters expose their
 * level ports after the graph is built.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise3;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.EdgeExtract;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.IncarnatedBouncelet;

public class STNEqualizer
extends PitchTechPlugin
{
  private static final int NB_QUALITIES = 2;
  private static final int MAX_LATENCY = 16832;

  private int quality;
  private EdgeExtract edgeExtract;
  private SinNoise3 sinNoise;
  private Volume sinusVolume;
  private Volume transientVolume;
  private Volume noiseVolume;

  public STNEqualizer(long wrapper)
  {
    super(wrapper, "P#e3", MAX_LATENCY, true);
  }

  @Override
  public String getName() {
    return "STN Equalizer";
  }

  @Override
  protected void init() {
    quality = 0;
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
    edgeExtract = new EdgeExtract();
    // Only the incarnation is added to the engine; the bare extractor is kept in a field.
    IncarnatedBouncelet edgeInc = new IncarnatedBouncelet(edgeExtract, PowerOf2.p128.forSampleRate());
    sinNoise = new SinNoise3();

    sinusVolume = new Volume("Sinuses Level", 1.0);
    transientVolume = new Volume("Transients Level", 1.0);
    noiseVolume = new Volume("Noise Level", 1.0);

    BlockSize bsSinus = new BlockSize();
    BlockSize bsTransient = new BlockSize();
    BlockSize bsNoise = new BlockSize();

    Synchronize sync = new Synchronize();
    Mixer mixer = new Mixer();

    engine.addBouncelets(
        edgeInc, 
        sinusVolume, transientVolume, noiseVolume,
        bsSinus, bsTransient, bsNoise,
        sync,
        mixer 
        );

    OutAudio outSinus;
    OutAudio outTransient;
    OutAudio outNoise;

    // In quality 0, outputs 0 and 1 of the incarnated splitter carry the sinus and noise parts.
    if (quality == 0)
    {
      IncarnatedBouncelet sinNoiseInc = new IncarnatedBouncelet(sinNoise, PowerOf2.p8192.forSampleRate());
      engine.addBouncelet(sinNoiseInc);
      engine.connect(edgeInc.getOutAudio(1), sinNoiseInc.getInAudio(0));
      outSinus = sinNoiseInc.getOutAudio(0);
      outTransient = edgeInc.getOutAudio(0);
      outNoise = sinNoiseInc.getOutAudio(1);
    }
    else
    {
      WaveToSharp wave2sharp = new WaveToSharp();
      SharpToWave sharp2waveSinus = new SharpToWave();
      SharpToWave sharp2waveNoise = new SharpToWave();
      engine.addBouncelets(
          wave2sharp,
          sinNoise,
          sharp2waveSinus,
          sharp2waveNoise);
      // The sharp path feeds the splitter's spectrum input directly, using DOUBLE_SMOOTH
      // conversion. It needs a separate converter back to audio for each of the splitter's two
      // outputs.
      wave2sharp.getInMode().write(HqxMode.DOUBLE_SMOOTH);
      engine.connect(edgeInc.getOutAudio(1), wave2sharp.getInAudio());
      engine.connect(wave2sharp.getOutSpectrum(), sinNoise.inAudio);
      engine.connect(sinNoise.outMelody, sharp2waveSinus.inSpectrum);
      engine.connect(sinNoise.outNoise, sharp2waveNoise.inSpectrum);
      outSinus = sharp2waveSinus.outAudio;
      outTransient = edgeInc.getOutAudio(0);
      outNoise = sharp2waveNoise.outAudio;
    }

    engine.connect(outSinus, bsSinus.inAudio);
    engine.connect(outTransient, bsTransient.inAudio);
    engine.connect(outNoise, bsNoise.inAudio);
    // Each stream comes out of a different chain of bouncelets, so each gets its own BlockSize
    // converter, set to the same preferred size, before synchronizing.
    bsSinus.inBlockSize.write(getPreferredBlockSize());
    bsTransient.inBlockSize.write(getPreferredBlockSize());
    bsNoise.inBlockSize.write(getPreferredBlockSize());

    // Sinus, transient and noise keep port indexes 0, 1 and 2 through Synchronize and on into the
    // mixer, so each stream stays paired with its own Volume.
    engine.connect(bsSinus.outAudio, sync.inAudio0);
    engine.connect(bsTransient.outAudio, sync.inAudio1);
    engine.connect(bsNoise.outAudio, sync.inAudio2);

    engine.connect(sync.outAudio0, sinusVolume.inAudio);
    engine.connect(sync.outAudio1, transientVolume.inAudio);
    engine.connect(sync.outAudio2, noiseVolume.inAudio);

    engine.connect(sinusVolume.outAudio, mixer.inAudio0);
    engine.connect(transientVolume.outAudio, mixer.inAudio1);
    engine.connect(noiseVolume.outAudio, mixer.inAudio2);
    mixer.inNormalized.write(false);

    // The graph takes its input at the edge extractor and returns the mixer output.
    engine.setInOut(edgeInc.getInAudio(0), mixer.outAudio);
  }

  @Override
  protected void registerParameters() {
    // The levels are registered in sinus, transient, noise order, followed by the quality mode.
    super.addParameter(sinusVolume.inVolume);
    super.addParameter(transientVolume.inVolume);
    super.addParameter(noiseVolume.inVolume);
    super.addModeParameter("Quality", quality, NB_QUALITIES);
  }
}
