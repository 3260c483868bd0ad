/*
 * Per-channel delay stage that pads the chain's latency up to the target on inDelay. When states
 * are built, it subtracts the minimum latency already accumulated upstream and sizes one Buffer
 * per channel to the difference. It reports that difference as its own latency. process copies
 * each input channel to output and pushes it through that channel's buffer. checkForChanges tells
 * the base class when inDelay was modified.
 */
package org.welrano.audioplugins.engine;

import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;

/**
 * Raw buffer which adds latency to a stage, so that the full latency
 * reaches the target latency. Only the part not already present upstream is added.
 */
public class DelayTo extends AudioStateWaveBouncelet<Buffer> {

	
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InInt inDelay = new InInt("delay", "Target latency [samples]", 0, 0, 32768);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private int samplesDelay;
	

	public DelayTo() {
		super("audio.effect.wave.time.delayTo",
				"Delay the audio wave to match the target latency",
				true);
		super.setSkillType(SkillType.SIMPLIFIED);

		inDelay.setScaleType(ScaleType.LOG2);
		inDelay.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public boolean checkForChanges() {
		return inDelay.isModified();
	}
	
	@Override
	protected Buffer[] createStates(int nbChans) {

		int targetLatency = inDelay.read();
		int curLatency = super.getFullMinLatency();
		// Example: a target of 1024 with 256 upstream gives a 768-sample buffer; a target of 100
		// with 256 upstream cannot be reached by adding delay, so none is added and an overshoot
		// of 156 is printed.
		if (targetLatency < curLatency) {
			samplesDelay = 0;
			System.out.println("*** DelayTo: failed to adjust latency; the actual latency is "
					+ (curLatency - targetLatency) + " higher than the supplied latency!");
		} else {
			samplesDelay = targetLatency - curLatency;
			System.out.println("DelayTo: " + samplesDelay);
		}

		Buffer[] result = new Buffer[nbChans];
		for (int i = 0; i < nbChans; i++) {
			// Existing buffers are resized and kept for channels that already had one; channels
			// beyond the old count get new buffers, and surplus old buffers are dropped.
			if (states == null || i >= states.length) {
				result[i] = new Buffer(samplesDelay);
			} else {
				result[i] = states[i];
				result[i].setSize(samplesDelay);
			}
		}
		return result;
	}


	@Override
	public void process(Buffer state, float[] input, float[] output) {

		// When input and output are the same array the data is already in place; otherwise output
		// must first hold the current input before the channel's buffer acts on it.
		if (input != output) {
			assert input.length == output.length;
			System.arraycopy(input, 0, output, 0, input.length);
		}

	    state.pushArray(output);
	}
	
	@Override
	public int getLatency() {
		return samplesDelay;
	}
}
