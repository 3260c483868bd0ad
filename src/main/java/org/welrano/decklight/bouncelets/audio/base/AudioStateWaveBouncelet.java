package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Wave effect that processes each channel on its own, with one state object per channel. The
 * ports are the subclass's first audio input and output.
 */
public abstract class AudioStateWaveBouncelet<S> extends Bouncelet {

	protected S[] states;

	private InAudio input;
	private OutAudio output;

	public AudioStateWaveBouncelet(String id, String description, boolean standalone) {
		super(id, description, standalone);
	}

	/**
	 * Called on the first cycle, when the channel count changes and when checkForChanges() is
	 * true.
	 */
	protected abstract S[] createStates(int nbChans);

	public abstract void process(S state, float[] input, float[] output);

	public boolean checkForChanges() {
		return false;
	}

	@Override
	protected void reset() {
		super.reset();
		states = null;
	}

	@Override
	public void cycle() {
		if (input == null) {
			for (InputPort<?> port : getInputPorts()) {
				if (input == null && port instanceof InAudio) {
					input = (InAudio) port;
				}
			}
			for (OutputPort<?> port : getOutputPorts()) {
				if (output == null && port instanceof OutAudio) {
					output = (OutAudio) port;
				}
			}
		}
		WaveData in = input.read();
		output.prepare(in.nbChannels, in.nbFrames, in.windowing);
		WaveData out = output.get();
		out.windowing = in.windowing;
		if (states == null || states.length != in.nbChannels || checkForChanges()) {
			states = createStates(in.nbChannels);
		}
		for (int chan = 0; chan < in.nbChannels; chan++) {
			process(states[chan], in.data[chan], out.data[chan]);
		}
	}
}
