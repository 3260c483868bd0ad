/*
 * Mixes an octave-shifted copy of the input with a delayed dry copy. A WavePipe fans the input out
 * to a PitchShiftOctave, incarnated with a 4096 block, Hann analysis and HannShrink16 synthesis
 * windows and PowerOf2.p32, and to a Latency delay. Both branches are reblocked to the preferred
 * block size, scaled by wet and dry Volumes and summed by an unnormalized Mixer. There is no
 * quality mode, and InStrength sets both volumes together with square-root weights.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Latency;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.WavePipe;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InDouble;

/**
 * An octave pitch shifter mixing the shifted signal with the delayed dry signal.
 *
 */
public class OctaveShifter extends PitchTechPlugin {

	/**
	 * This one value is passed to the superclass, whose rate-scaled latency also sets the dry path
	 * delay in samples.
	 */
	private static final int LATENCY = 3968;

	/**
	 * Assigned in createProcessingGraph; InStrength writes into the two Volume fields.
	 */
	private PitchShiftOctave pitchShift;
	private Volume dryVolume;
	private Volume wetVolume;

	public OctaveShifter(long wrapper) {
		super(wrapper, "P#oc", LATENCY, false);
	}

	@Override
	public String getName() {
		return "Octave Shifter";
	}

	@Override
	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p128.forSampleRate();
	}

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {

		// components:

		WavePipe pipe;
		Latency delay;
		BlockSize blockSize1;
		BlockSize blockSize2;
		Mixer mixer;

		// assemble:

		pipe = new WavePipe();
		pitchShift = new PitchShiftOctave();
		delay = new Latency();
		blockSize1 = new BlockSize();
		blockSize2 = new BlockSize();
		// Both levels start at 0.5 until InStrength writes a value.
		dryVolume = new Volume("Dry Level", 0.5, 0, 1);
		wetVolume = new Volume("Wet Level", 0.5, 0, 1);

		mixer = new Mixer();

		// Incarnate!
		IncarnatedBouncelet incarnation = new IncarnatedBouncelet(pitchShift, PowerOf2.p4096.forSampleRate(), WindowType.Hann,
				WindowType.HannShrink16, PowerOf2.p32);

		// connect

		engine.addBouncelets(pipe, incarnation, delay, blockSize1, blockSize2, dryVolume, wetVolume, mixer);

		// The pipe's single output feeds both branches, so the wet and dry paths see identical
		// input.
		engine.connect(pipe.outAudio, incarnation.getInAudio(0));
		engine.connect(pipe.outAudio, delay.inAudio);

		// Reblocking both branches to the same size lets the mixer combine them block for block.
		engine.connect(incarnation.getOutAudio(0), blockSize1.inAudio);
		engine.connect(delay.outAudio, blockSize2.inAudio);

		engine.connect(blockSize1.outAudio, wetVolume.inAudio);
		engine.connect(blockSize2.outAudio, dryVolume.inAudio);

		engine.connect(dryVolume.outAudio, mixer.inAudio0);
		// The dry delay below is the rate-scaled latency divided by the sample rate. For example,
		// 3968 / 44100 is about 0.09 s.
		engine.connect(wetVolume.outAudio, mixer.inAudio1);

		// configure

		delay.inDelay.write((double) sampleLatency() / AudioConfig.getSampleRate());
		// Sets the dry path's delay from the superclass's rate-scaled latency.
		blockSize1.inBlockSize.write(getPreferredBlockSize());
		blockSize2.inBlockSize.write(getPreferredBlockSize());
		// mix without normalization
		mixer.inNormalized.write(false);

		// The pipe's input, not the incarnation's, is the graph's entry, so the split happens
		// before any pitch processing.
		engine.setInOut(pipe.inAudio, mixer.outAudio);

	}

	@Override
	protected void registerParameters() {
		addParameter(new InStrength());
	}

	/**
	 * Splits one strength value between wet and dry with equal power: wet = √s and dry = √(1 − s),
	 * so their squares sum to 1. Example: 0.5 gives about 0.707 for both; 0.25 gives wet 0.5 and
	 * dry about 0.866.
	 */
	private class InStrength extends InDouble {

		public InStrength() {
			super("Strength", "Strength", 0.5, 0, 1);
		}

		@Override
		public void write(Double data) {
			super.write(data);

			double wet = data;
			double dry = 1 - wet;

			// Square roots keep the perceived loudness steady across the crossfade, unlike linear
			// weights, which dip in the middle.
			dryVolume.inVolume.write(Math.sqrt(dry));
			wetVolume.inVolume.write(Math.sqrt(wet));
		}

	}
}
